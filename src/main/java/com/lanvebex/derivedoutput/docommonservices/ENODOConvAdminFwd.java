package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.derivedoutput.derivedoutputrules.utils.ENOGetDORules;
import com.lanvebex.dojobservices.ENODOWebServiceConstants;
import com.lanvebex.dojobservices.PLMDOJobKeyAttributes;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards DO jobs to the Conversion Administration web service, which dispatches the
 * conversions.
 */
public class ENODOConvAdminFwd {

	private static final Logger _log = LoggerFactory.getLogger(ENODOConvAdminFwd.class);

	private final Context context;

	public ENODOConvAdminFwd(Context context) {
		this.context = context;
	}

	/**
	 * @return true when a Conversion Administration service is set and answers
	 */
	public static boolean isConversionServiceAvailable(ENODORestServiceManager restService) {
		// Only status 200 counts. -1 (no service set or no answer), redirects and every other
		// status mean unavailable.
		return restService.askConversionAdmin() == 200;
	}

	/**
	 * A conversion input named after the UnplugConversionAdmin code keeps the job off the
	 * service, one named after the ConversionAdmin code sends it there; otherwise the service
	 * takes the jobs of the platform's converter.
	 *
	 * @return true when the job is for the Conversion Administration service
	 */
	public boolean checkSupportbyConvAdmin(PLMDOJobKeyAttributes job) {
		Map<String, String> inputs = job.getMapConversionInputs();
		// The opt-out is checked first, so it wins when both codes are present. Only the keys
		// matter, not their values.
		if (inputs.containsKey(ENODOWebServiceConstants.CheatCodeNOConversionAdmin)) {
			return false;
		}
		// The converter is compared case-sensitively with the platform's name.
		return inputs.containsKey(ENODOWebServiceConstants.CheatCodeFORCEConversionAdmin) || ENOGetDORules.PLATFORM_CONVERTER.equals(job.getConverter());
	}

	/**
	 * Posts the job to the service.
	 *
	 * @return the service's answer, holding "success" when it accepted the job
	 */
	public String ForwardToConversionService(ENODORestServiceManager restService, PLMDOJobKeyAttributes job) {
		JsonArrayBuilder params = Json.createArrayBuilder();
		// Each conversion input becomes one object holding its key and value, in the map's
		// iteration order.
		job.getMapConversionInputs().forEach((key, value) -> params.add(Json.createObjectBuilder()
				.add(ENODOWebServiceConstants.FORMATDEFKEY, key).add(ENODOWebServiceConstants.FORMATDEFVALUE, value)));
		// Every value added must be non-null, since JsonObjectBuilder.add throws
		// NullPointerException on null. The model identifier is both the source object and the
		// target object.
		JsonObject body = Json.createObjectBuilder()
				.add(ENODOWebServiceConstants.DOJOB, job.getJobPhysicalId())
				.add(ENODOWebServiceConstants.JOB_NAME, job.getJobName())
				.add(ENODOWebServiceConstants.OWNER, context.getUser())
				.add(ENODOWebServiceConstants.SOURCEOBJECT, Json.createObjectBuilder()
						.add(ENODOWebServiceConstants.ID, job.getModelIdentifier())
						.add(ENODOWebServiceConstants.TYPE, job.getModelType())
						.add(ENODOWebServiceConstants.RELATIVEPATH, ENODOWebServiceConstants.SOURCEPATH))
				.add(ENODOWebServiceConstants.SOURCEFORMAT, job.getSource())
				.add(ENODOWebServiceConstants.STREAMID, job.getInputStreamId())
				.add(ENODOWebServiceConstants.FILEORIGIN, job.getCategory())
				.add(ENODOWebServiceConstants.TARGETFORMAT, job.getTarget())
				.add(ENODOWebServiceConstants.FORMATDEF, Json.createObjectBuilder()
						.add(ENODOWebServiceConstants.FORMATDEFKEY, job.getTarget())
						.add(ENODOWebServiceConstants.FORMATDEFPARAMS, params))
				.add(ENODOWebServiceConstants.TARGETOPERATIONS, Json.createArrayBuilder().add(Json.createObjectBuilder()
						.add(ENODOWebServiceConstants.TARGETOBJECT, job.getModelIdentifier())
						.add(ENODOWebServiceConstants.STREAMID, job.getOutputStreamId())
						.add(ENODOWebServiceConstants.ITEMNAME, job.getDOTitle())))
				.build();
		// With no service set this URL is null. Building the request then throws
		// IllegalArgumentException inside the try, so the answer is the error text.
		String url = restService.getServiceURL();
		try {
			String answer = restService.send(HttpRequest.newBuilder(URI.create(url + "/" + ENODOWebServiceConstants.DOJOB))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body();
			_log.debug("ForwardToConversionService {} : {}", body, answer);
			return answer;
		} catch (IOException | RuntimeException e) {
			_log.error("ForwardToConversionService failed for {}", job.getJobName(), e);
			return ENODOWebServiceConstants.ERROR + ": " + e;
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so the caller's thread still sees it.
			Thread.currentThread().interrupt();
			return ENODOWebServiceConstants.ERROR + ": interrupted";
		}
	}
}
