package cern.rbac.client.impl.authentication;

import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;

/**
 * Callback that can be used to retrieve some authentication settings, like application name.
 * 
 */
public class ApplicationCallback implements Callback {

	private String name = null;
	/**
	 * Default 8 hours.
	 */
	private int appTokenLifetime = (int) TimeUnit.HOURS.toMinutes(8);
	private boolean rolePickerEnabled = false;
	private boolean useLocalSSO = false;

	/**
	 * Only modules in this package create it. The CallbackHandler fills in its values.
	 */
	ApplicationCallback() {
	}

	/**
	 * Get application name
	 * 
	 * @return application name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set application name that will be used in authentication process
	 * @param name application name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get requested lifetime in minutes for application token that will be requested during authentication process
	 * @return application token lifetime in minutes
	 */
	public int getLifetime() {
		return appTokenLifetime;
	}

	/**
	 * Set requested lifetime in minutes for application token that will be requested during authentication process
	 * @param appLifetime application token lifetime in minutes
	 */
	public void setLifetime(int appLifetime) {
		this.appTokenLifetime = appLifetime;
	}
	
	/**
	 * setApplicationAndTokenType() rejects the login with "Missing application name" while this is
	 * false.
	 */
	boolean isSet() {
		return name != null;
	}

	/**
	 * Whether role picker window should be enabled.
	 * @return true if role picker window should be enabled, false otherwise
	 */
	public boolean isRolePickerEnabled() {
		return rolePickerEnabled;
	}

	/**
	 * Enable or disable role picker window.
	 *
	 * @param rolePickerEnabled if true role picker window will be opened, if false role picker
	 * window will not be opened.
	 */
	public void setRolePickerEnabled(boolean rolePickerEnabled) {
		this.rolePickerEnabled = rolePickerEnabled;
	}

	/**
	 * When true, the master token lifetime is used and a LOCAL_MASTER token is requested.
	 */
	public boolean isUseLocalSSO() {
		return useLocalSSO;
	}

	public void setUseLocalSSO(boolean useLocalSSO) {
		this.useLocalSSO = useLocalSSO;
	}
	
	
	
}
