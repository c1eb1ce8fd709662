/*
 * Builds a test token for user "test" with two roles, then asks the authorization client for
 * access maps keyed three ways: by server, by class and by front end. Each response passes through
 * validateResponse in turn.
 */
package cern.rbac.client.demo;

import cern.rbac.client.authorization.AuthorizationClient;
import cern.rbac.common.RbaToken;
import cern.rbac.common.impl.response.AccessMapResponse;
import cern.rbac.common.impl.response.ResponseStatus;
import cern.rbac.common.test.TestTokenBuilder;

public class AccessMapDemo {
	private final static String[] SERVER_NAMES = { "RDA-SERVER1", "RDA-SERVER2", "RDA-SERVER3" };
	private final static String[] CLASS_NAMES = { "Class1", "Class2", "Class3" };
	private final static String[] FRONT_END_NAMES = { "FEC1", "FEC2", "FEC3" };

	public static void main(String[] args) throws Exception {
		RbaToken token = TestTokenBuilder.newInstance().username("test").userFullName("Test User")
				.roles(new String[] { "ROLE1", "ROLE2" }).build();

		AuthorizationClient authorizationClient = AuthorizationClient.create();

		validateResponse(authorizationClient.makeMapsForServer(token, SERVER_NAMES));
		validateResponse(authorizationClient.makeMapsForClass(token, CLASS_NAMES));
		validateResponse(authorizationClient.makeMapsForFrontEnd(token, FRONT_END_NAMES));
	}
	
	/**
	 * A status other than OK prints the exception to standard error, but the response is still
	 * printed and the caller goes on, so one failed request never stops the other two.
	 */
	private static void validateResponse(AccessMapResponse response) {
		if (response.getResponseStatus() != ResponseStatus.OK) {
			System.err.println("ERROR: Access Maps Generation failed! --> " + response.getException());
		}
		System.out.println(response);
	}
}
