package cern.rbac.client;

import cern.rbac.common.RbaToken;

import javax.security.auth.Subject;

/**
 * Facade interface for the RBA Subject profile. The interface is used on the client side for storing and accessing the
 * tokens for the current JAAS / JTA / Rba subject.
 */
public interface RbaSubject
{

	/**
	 * Accessor to the Application token for the current subject
	 *
	 * @return the Application token stored in the subject
	 */
	RbaToken getAppToken();

	/**
	 * Mutator for the Application token
	 *
	 * @param appToken new Application token to be stored in the subject
	 */
	void setAppToken(RbaToken appToken);

	/**
	 * Accessor to the previous (expired) Application token.
	 *
	 * @return the previous Application token stored in the subject
	 */
	RbaToken getExpiredAppToken();

	/**
	 * Accessor to the Master token
	 *
	 * @return the Master token stored in the subject
	 */
	RbaToken getMasterToken();

	/**
	 * Mutator for the Master token
	 *
	 * @param masterToken new Master token to be stored in the subject
	 */
	void setMasterToken(RbaToken masterToken);

	/**
	 * Accessor to the previous (expired) Master token.
	 *
	 * @return the previous Master token stored in the subject
	 */
	RbaToken getExpiredMasterToken();

	/**
	 * Controls whether the Subject contains currently a valid Application Token.
	 *
	 * @return true if the subject contains a valid application token
	 * @see RbaToken#isValid()
	 */
	boolean hasValidAppToken();

	/**
	 * Controls whether the Subject contains currently a valid Master Token.
	 *
	 * @return true if the subject contains a valid master token
	 * @see RbaToken#isValid()
	 */
	boolean hasValidMasterToken();

	/**
	 * Clears the tokens in the subject.
	 */
	void clear();

	/**
	 * Clears the Application token in the subject.
	 */
	void clearAppToken();

	/**
	 * Clears the Master token in the subject.
	 */
	void clearMasterToken();

	/**
	 * Clears the expired tokens in the subject.
	 */
	void clearExpiredTokens();

	/**
	 * The underlying JAAS subject behind this facade.
	 */
	Subject getSubject();

}
