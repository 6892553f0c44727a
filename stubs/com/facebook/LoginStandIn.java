/*
 * Stands in for Facebook's sign-in (com.facebook.LoginActivity and the web dialog behind it), a sign-in
 * service that is not rebuilt here. It answers the request the SDK sent to LoginActivity the way
 * LoginActivity returns it: a result intent holding an access token that the Graph replacement
 * granted for the permissions asked. It sits in com.facebook to reach the SDK's package-private result.
 */
package com.facebook;

import android.content.Intent;

import replacement.GraphReplacement;

public final class LoginStandIn {
	private LoginStandIn() {
	}

	/** The result data for the LoginActivity intent that the SDK started; the user accepts. */
	public static Intent answer(Intent login, GraphReplacement graph) {
		AuthorizationClient.AuthorizationRequest request =
				(AuthorizationClient.AuthorizationRequest) login.getSerializableExtra("request");
		// Unlike the real sign-in, nothing can be declined: every permission asked is granted.
		String token = graph.grant(request.getPreviousAccessToken(), request.getPermissions());
		AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
				AccessTokenSource.WEB_VIEW, graph.permissionsOf(token));
		return new Intent().putExtra(LoginActivity.RESULT_KEY,
				AuthorizationClient.Result.createTokenResult(request, accessToken));
	}
}
