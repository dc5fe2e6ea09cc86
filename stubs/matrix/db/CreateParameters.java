// Stand-in of the host platform's Java API, in memory (see README): not the platform's code.
package matrix.db;

/**
 * Stand-in of the PLM platform's creation parameters of a business object (fluent setters).
 */
public class CreateParameters {

	String type = "";
	String name = "";
	String revision = "";
	String vault = "";
	String policy = "";
	AttributeList attributes = new AttributeList();

	public CreateParameters setType(String type) {
		this.type = type;
		return this;
	}

	public CreateParameters setName(String name) {
		this.name = name;
		return this;
	}

	public CreateParameters setRevision(String revision) {
		this.revision = revision;
		return this;
	}

	public CreateParameters setVault(String vault) {
		this.vault = vault;
		return this;
	}

	public CreateParameters setPolicy(String policy) {
		this.policy = policy;
		return this;
	}

	public CreateParameters setAttributeList(AttributeList attributes) {
		this.attributes = attributes;
		return this;
	}
}
