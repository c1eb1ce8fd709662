package cern.rbac.client.impl.authentication;

import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;

public class MasterTokenCallback implements Callback {

	MasterTokenCallback() {
	}

	/**
	 * Default 365 days. It is used only when local SSO is selected.
	 */
	private int masterTokenLifetime = (int) TimeUnit.DAYS.toMinutes(365);
	
	public int getLifetime() {
		return masterTokenLifetime;
	}
	
	public void setLifetime(int lifetime) {
		this.masterTokenLifetime = lifetime;
	}

}
