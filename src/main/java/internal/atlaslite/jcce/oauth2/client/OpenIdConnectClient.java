package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.content.JsonContentReader;
import internal.atlaslite.jcce.net.content.JsonLoggingContentFormatter;
import internal.atlaslite.jcce.oauth2.client.data.UserInfoResponse;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.BadNonceException;
import internal.atlaslite.jcce.oauth2.oic.BadTokenHashException;
import internal.atlaslite.jcce.oauth2.oic.MissingNonceException;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnect;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadataFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * OpenID Connect client.
 * Claims are read from the ID token first.  Claims still missing are read from the access token if it can be parsed as a JWT,
 * otherwise from the provider's UserInfo endpoint using the access token as a bearer token.
 */
public class OpenIdConnectClient extends OAuth2ClientJwtBase<OpenIdProviderMetadata> {
    public OpenIdConnectClient(String providerUrl) {
        this(providerUrl, null, null, null);
    }

    public OpenIdConnectClient(String providerUrl, CommonLogger logger) {
        this(providerUrl, null, null, logger);
    }

    public OpenIdConnectClient(String providerUrl, String clientId, HasClientSecrets clientSecrets) {
        this(providerUrl, clientId, clientSecrets, null);
    }

    public OpenIdConnectClient(String providerUrl, String clientId, HasClientSecrets clientSecrets, CommonLogger logger) {
        super(providerUrl, clientId, clientSecrets, logger);
    }

    @Override
    protected OAuth2ProviderMetadataFactoryBase<OpenIdProviderMetadata, ?> getProviderMdFactory() {
        return OpenIdProviderMetadataFactory.getNewInstance(getLogger());
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>.  No access token and no nonce are used.
     *
     * @param idToken   The ID token.
     * @param attrNames The subset of claims to retrieve, or all if null.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, Collection<? extends String> attrNames) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        // The builder is closed when getClaims returns or throws.
        try (LogMessageBuilder msgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
            return getClaims(idToken, attrNames, msgBuilder, 0);
        }
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>.  No access token and no nonce are used.
     *
     * @param idToken         The ID token.
     * @param attrNames       The subset of claims to retrieve, or all if null.
     * @param logMsgBuilder   Log builder.
     * @param logMsgIndLevel  Log indent level.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, Collection<? extends String> attrNames, LogMessageBuilder logMsgBuilder, int logMsgIndLevel) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        // A null access token means only ID token claims are returned. Both the access token
        // branch and the UserInfo call need a defined access token.
        return getClaims(idToken, null, attrNames, null, logMsgBuilder, logMsgIndLevel);
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>, verifying the nonce.  No access token is used.
     *
     * @param idToken   The ID token.
     * @param attrNames The subset of claims to retrieve, or all if null.
     * @param nonce     A string that's required to be present in the ID token, used for anti-replay protection.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, Collection<? extends String> attrNames, String nonce) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        try (LogMessageBuilder msgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
            return getClaims(idToken, attrNames, nonce, msgBuilder, 0);
        }
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>, verifying the nonce.  No access token is used.
     *
     * @param idToken         The ID token.
     * @param attrNames       The subset of claims to retrieve, or all if null.
     * @param nonce           A string that's required to be present in the ID token, used for anti-replay protection.
     * @param logMsgBuilder   Log builder.
     * @param logMsgIndLevel  Log indent level.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, Collection<? extends String> attrNames, String nonce, LogMessageBuilder logMsgBuilder, int logMsgIndLevel) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        // A null access token limits the result to ID token claims, as in the overload without a
        // nonce.
        return getClaims(idToken, null, attrNames, nonce, logMsgBuilder, logMsgIndLevel);
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>.  Claims not found in the ID token are read using the
     * access token.
     *
     * @param idToken     The ID token.
     * @param accessToken The access token, or null.
     * @param attrNames   The subset of claims to retrieve, or all if null.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, String accessToken, Collection<? extends String> attrNames) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        try (LogMessageBuilder msgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
            return getClaims(idToken, accessToken, attrNames, msgBuilder, 0);
        }
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>.  Claims not found in the ID token are read using the
     * access token.
     *
     * @param idToken         The ID token.
     * @param accessToken     The access token, or null.
     * @param attrNames       The subset of claims to retrieve, or all if null.
     * @param logMsgBuilder   Log builder.
     * @param logMsgIndLevel  Log indent level.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, String accessToken, Collection<? extends String> attrNames, LogMessageBuilder logMsgBuilder, int logMsgIndLevel) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        // A null nonce skips the nonce check entirely.
        return getClaims(idToken, accessToken, attrNames, null, logMsgBuilder, logMsgIndLevel);
    }

    /**
     * Gets all claims in the ID token, or just those in <code>attrNames</code>, verifying the nonce.  Claims not found in the ID token
     * are read using the access token.
     *
     * @param idToken     The ID token.
     * @param accessToken The access token, or null.
     * @param attrNames   The subset of claims to retrieve, or all if null.
     * @param nonce       A string that's required to be present in the ID token, used for anti-replay protection.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, String accessToken, Collection<? extends String> attrNames, String nonce) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        try (LogMessageBuilder msgBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
            return getClaims(idToken, accessToken, attrNames, nonce, msgBuilder, 0);
        }
    }

    /**
     * Validates the ID token, verifies the nonce and the <code>at_hash</code> claim when given, and gets all claims in the ID token,
     * or just those in <code>attrNames</code>.  Claims not found in the ID token are read from the access token if it can be parsed
     * as a JWT, otherwise from the UserInfo endpoint.
     *
     * @param idToken         The ID token.
     * @param accessToken     The access token, or null.
     * @param attrNames       The subset of claims to retrieve, or all if null.
     * @param nonce           A string that's required to be present in the ID token, used for anti-replay protection.
     * @param logMsgBuilder   Log builder.
     * @param logMsgIndLevel  Log indent level.
     * @return The retrieved claims.
     * @throws JWValidationException          The JWT could not be validated.
     * @throws JSONParseException             The provider metadata or JWT claims could not be parsed.
     * @throws ProviderMetadataValidationException The provider metadata is invalid.
     * @throws IOException                         On a read error.
     * @throws HttpException
     */
    public Map<? extends String, ? extends Collection<? extends String>> getClaims(String idToken, String accessToken, Collection<? extends String> attrNames, String nonce, LogMessageBuilder logMsgBuilder, int logMsgIndLevel) throws JWValidationException, JSONParseException, ProviderMetadataValidationException, IOException, HttpException {
        // The loop below ends only by break, after a successful parse, or by throwing, so
        // parsedToken is set once it finishes.
        SignedJWT parsedToken = null;
        // With automatic JWKS updates, a signature failure reloads the provider keys and retries once
        for (int tryCount = isAutoUpdateJwks() ? 2 : 1; tryCount > 0; ) {
            try {
                parsedToken = getJwtFactory().newInstance(idToken, getEncAlgValidator(), getEncKeySelector(), getSigAlgValidator(), getProviderKeys().getKeySelector());
                break;
            } catch (JWSignatureValidationException e) {
                if (--tryCount > 0) {
                    resetProviderKeys();
                } else throw e;
            }
        }
        // The nonce is checked only when the caller gives one. A token carrying a nonce is
        // accepted without a check if the caller passes none.
        if (StringUtil.isDefined(nonce)) {
            String nonceFromIdToken = parsedToken.getClaims().getStringValue("nonce");
            if (!StringUtil.isDefined(nonceFromIdToken)) throw new MissingNonceException();
            else if (!nonce.equals(nonceFromIdToken)) throw new BadNonceException(nonce, nonceFromIdToken);
        }
        // at_hash is checked only when both the claim and the access token are defined. If either
        // is missing, the check is skipped without error.
        String atHashClaim = parsedToken.getClaims().getStringValue("at_hash");
        // Verify "at_hash" only when there is an access token to compute the hash over
        if (StringUtil.isDefined(atHashClaim) && StringUtil.isDefined(accessToken)) {
            String atHash;
            try {
                // The hash algorithm follows the alg in the ID token header. An alg with no known
                // digest fails validation rather than skipping the check.
                atHash = Base64Url.encode(OpenIdConnect.calcTokenHash(parsedToken.getHeader().getAlgorithm(), accessToken));
            } catch (NoSuchAlgorithmException e) {
                throw new JWValidationException("Unsupported signature algorithm", e);
            }
            try {
                if (!atHash.equals(atHashClaim))
                    throw new BadTokenHashException("at_hash", atHash, atHashClaim);
            } catch (IllegalArgumentException e) {
                throw new BadTokenHashException("at_hash", atHash, atHashClaim, e);
            }
        }

        // Sized for the requested names, or for 16 entries when all claims are wanted.
        Map<String, Collection<? extends String>> result = new HashMap<>(CollectionUtil.getHashInitialCapacity(attrNames != null ? attrNames.size() : 16));
        // attrsNeeded keeps what getAttrsFromToken returns for the ID token. Later steps may
        // replace it or add to it before any UserInfo request.
        Collection<? extends String> attrsNeeded = getAttrsFromToken(result, parsedToken, attrNames);
        // Not all requested claims were in the ID token: look in the access token, or fall back to the UserInfo endpoint
        if ((CollectionUtil.isEmpty(attrNames) || result.size() < attrNames.size()) && StringUtil.isDefined(accessToken)) {
            boolean callUserInfo = false;
            // Parse the access token as a JWT unless it is to be treated as opaque
            if (!isTreatAccessTokenAsOpaque() && getJwtFactory().isLikelyCompactSerialization(accessToken)) {
                try {
                    // The access token is checked with the same validators and key selector as the
                    // ID token. A signature failure here is not retried and propagates.
                    SignedJWT parsedAccessToken = getJwtFactory().newInstance(accessToken, getEncAlgValidator(), getEncKeySelector(), getSigAlgValidator(), getProviderKeys().getKeySelector());
                    // Claims still missing after the ID token (or null to read all the claims in the access token)
                    Collection<? extends String> attrsFromAccessToken = null;
                    // Left null when attrNames is empty, which asks the access token for all of
                    // its claims.
                    if (!CollectionUtil.isEmpty(attrNames)) {
                        attrsFromAccessToken = new HashSet<>(attrNames);
                        attrsFromAccessToken.removeAll(result.keySet());
                    }
                    Collection<? extends String> atAttrsNeeded = getAttrsFromToken(result, parsedAccessToken, attrsFromAccessToken);
                    // Names still needed from the access token are merged with those left from the
                    // ID token, without duplicates.
                    if (!CollectionUtil.isEmpty(atAttrsNeeded)) {
                        if (!CollectionUtil.isEmpty(attrsNeeded)) {
                            Collection<String> combinedAtIdTokenAttrs = new HashSet<>(CollectionUtil.getHashInitialCapacity(attrsNeeded.size() + atAttrsNeeded.size()));
                            combinedAtIdTokenAttrs.addAll(attrsNeeded);
                            combinedAtIdTokenAttrs.addAll(atAttrsNeeded);
                            attrsNeeded = combinedAtIdTokenAttrs;
                        } else attrsNeeded = atAttrsNeeded;
                    }
                } catch (JWEKeyManagementException e) {
                    callUserInfo = true;
                }
            } else callUserInfo = true;
            if (callUserInfo) {
                // The access token was not read: ask the UserInfo endpoint for all claims still missing
                Collection<String> attrsFromUserInfoEp = null;
                // When all claims are wanted and neither token left anything needed, attrsNeeded
                // ends up null. The UserInfo endpoint is then not called at all.
                if (!CollectionUtil.isEmpty(attrNames)) {
                    attrsFromUserInfoEp = new HashSet<>(attrNames);
                    attrsFromUserInfoEp.removeAll(result.keySet());
                }
                if (!CollectionUtil.isEmpty(attrsNeeded)) {
                    if (attrsFromUserInfoEp == null) attrsFromUserInfoEp = new HashSet<>();
                    attrsFromUserInfoEp.addAll(attrsNeeded);
                }
                attrsNeeded = attrsFromUserInfoEp;
            }
        }
        // The UserInfo request is made only when some claim is still needed and an access token
        // exists. A JWT access token that supplies every missing claim avoids it.
        if (!CollectionUtil.isEmpty(attrsNeeded) && StringUtil.isDefined(accessToken)) {
            // Read any additional needed claims from the UserInfo endpoint
            Map<? extends String, ? extends Collection<? extends String>> userInfo = readAttrs(accessToken, attrsNeeded, logMsgBuilder, logMsgIndLevel);
            // The response is used only when its sub is the ID token's (OpenID Connect Core 5.3.2)
            if (!parsedToken.getClaims().getArrayOfStringsValue("sub").equals(userInfo.get("sub")))
                throw new JWValidationException("The UserInfo sub does not match the ID token sub");
            // Claims already taken from the tokens take precedence over the UserInfo response
            for (Map.Entry<? extends String, ? extends Collection<? extends String>> e : userInfo.entrySet()) {
                // Every claim the endpoint returns is added when not already present, including
                // names outside attrNames, because readAttrs does not filter.
                if (!result.containsKey(e.getKey())) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        // Claims that none of the sources had are simply absent from the map; no error is raised
        // for them.
        return result;
    }

    /**
     * Issues a UserInfo request, passing <code>accessToken</code> as an Authorization header value of bearer type, and returns the
     * claims of the response.  <code>attrNames</code> is not sent in the request.
     *
     * @param accessToken     The access token to use.
     * @param attrNames       Not used by this implementation.
     * @param logMsgBuilder   Log builder.
     * @param logMsgIndLevel  Log indent level.
     * @return The claims returned by the UserInfo endpoint.
     * @throws UnsupportedOperationException If there's no userinfo endpoint URL in the provider metadata
     * @throws MalformedURLException
     * @throws ProviderMetadataValidationException
     * @throws IOException
     * @throws HttpException
     */
    @Override
    public Map<? extends String, ? extends Collection<? extends String>> readAttrs(String accessToken, Collection<? extends String> attrNames, LogMessageBuilder logMsgBuilder, int logMsgIndLevel) throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
        OpenIdProviderMetadata providerMd = getProviderMd();
        // UnsupportedOperationException is unchecked, so it also escapes from getClaims when the
        // metadata has no UserInfo endpoint.
        if (!StringUtil.isDefined(providerMd.getUserInfoEndpoint()))
            throw new UnsupportedOperationException("No userinfo endpoint in provider metadata");
        StringUtil.labelTerse(logMsgBuilder, "Reading claims from userinfo endpoint", logMsgIndLevel);
        JsonContentReader<UserInfoResponse> reader = new JsonContentReader<>(new UserInfoResponse());
        // A formatter is set only when verbose logging is on, so the response body is formatted
        // only when it can be logged.
        if (logMsgBuilder.isLoggableVerbose()) {
            JsonLoggingContentFormatter jsonFormatter = new JsonLoggingContentFormatter();
            // Every field is marked sensitive, so claim values in the logged response are treated
            // as sensitive.
            jsonFormatter.setAllSensitive(true);
            if (logMsgBuilder.isDebugMode()) {
                // Debug mode pretty-prints the logged JSON with a two-space indent.
                jsonFormatter.setIndent(true);
                jsonFormatter.setWhitespace("  ");
            }
            reader.setFormatter(jsonFormatter);
        }
        JsonRequest<UserInfoResponse, OAuth2ErrorException> jsonRequest = new JsonRequest<>(HttpUtil.HttpMethod.GET, providerMd.getUserInfoEndpoint(), reader, null, OAuth2ErrorException.getFactory(), null, getSocketFactory(), getHostnameVerifier());
        // The access token is sent as a bearer token
        jsonRequest.setAuthorization(HttpUtil.newAuthorization("Bearer", accessToken));
        jsonRequest.setLogMessageBuilder(logMsgBuilder);
        // The request's own log lines are nested one level under the label written above.
        jsonRequest.setLogIndentLevel(logMsgIndLevel + 1);
        return jsonRequest.issue().getClaims();
    }

}
