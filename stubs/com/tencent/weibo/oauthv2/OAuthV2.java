// Stand-in for Tencent Weibo OAuth: the sign-in result handed back in an Intent extra; only its
// status is kept (MainActivity takes status 0 as a successful sign-in); a new one is not signed in.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private int status = 1;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
