package com.lanvebex.dojobservices;

/**
 * Plain holder for one converter attribute; both fields start null and stay null until their
 * setters are called.
 */
public class EnoConverterAttr {

    private String _attrName;
	private String _attrValue;
	
	/**
     * @return the _attrName
     */
    public String get_attrName() {
        return _attrName;
    }
    /**
     * @param _attrName the _attrName to set
     */
    public void set_attrName(String _attrName) {
        this._attrName = _attrName;
    }
    /**
     * @return the _attrValue
     */
    public String get_attrValue() {
        return _attrValue;
    }
    /**
     * @param _attrValue the _attrValue to set
     */
    public void set_attrValue(String _attrValue) {
        this._attrValue = _attrValue;
    }
    

	public String toString(){
		// No separator is appended between the two parts, so the value text follows the name text
		// directly on one line.
		StringBuffer buffer = new StringBuffer("");
		buffer.append("Converter attribute name is :"+_attrName);
		buffer.append("Converter attribute value is :"+_attrValue);
		return buffer.toString();
	}

}
