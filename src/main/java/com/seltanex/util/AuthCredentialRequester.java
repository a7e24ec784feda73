package com.seltanex.util;

import com.seltanex.security.AuthCredential;

/**
 * Something that asked for a login and is told the resulting credential.
 */
public interface AuthCredentialRequester
{
    public void handleAuthCredential(AuthCredential c);
}
