package internal.atlaslite.jcce.oauth2.client;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.ManifoldKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jw.JWJsonParserFactory;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwe.JWEKeyManagementException;
import internal.atlaslite.jcce.jws.GenericJWSFactory;
import internal.atlaslite.jcce.jws.JWSHeader;
import internal.atlaslite.jcce.jws.JWSignatureValidationException;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.JWT;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.net.content.JsonContentReader;
import internal.atlaslite.jcce.net.content.JsonLoggingContentFormatter;
import internal.atlaslite.jcce.oauth2.StandardRFC9068AccessTokenFactory;
import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.oauth2.client.data.ClientCredentialsResponse;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaims;
import internal.atlaslite.jcce.oauth2.client.data.IntrospectionClaimsFactory;
import internal.atlaslite.jcce.oauth2.client.data.ResourceOwnerCredentialsResponse;
import internal.atlaslite.jcce.oauth2.client.data.TokenResponseBase;
import internal.atlaslite.jcce.oauth2.client.util.TokenFormat;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataBase;
import internal.atlaslite.jcce.oauth2.discovery.OAuth2ProviderMetadataFactoryBase;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.uri.FormQuery;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.ReadWriteLock.LockState;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import javax.crypto.SecretKey;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Abstract parent type for OAuth2 client implementations: handles token requests,
 * provider metadata and key retrieval, token revocation and introspection, and
 * authentication of the client with the provider.
 *
 * @param <M> the type of OAuth2 provider metadata that this client works with
 */
public abstract class OAuth2ClientBase<M extends OAuth2ProviderMetadataBase<M>> {
	/**
	 * Enumeration of the ways in which the client identifies itself in requests
	 * to the authorization server.
	 */
	public static enum ClientIdentificationType {
		/** Implies that no client identification should be sent with requests. */
		NONE,
		
		/** Implies that client identification should be sent with requests
		 *  through the configured authentication scheme. */
		AUTH,
		
		/**
		 * Implies that client identification should only be sent as the
		 * client_id parameter in the request body.
		 */
		ID_ONLY;
		
	}
	
	/**
	 * System property that may be set to override the default maximum permitted
	 * clock skew (in msec) between machines (value is used when a negative
	 * value is passed to {@link #setMaxClockSkew(long)}).
	 */
	public static final String PROP_MAX_CLOCK_SKEW = "com.microfocus.jcce.OAuth2Client.maxClockSkew";
			
	/** Exposed for use by subtypes. */
	protected static final char[] EMPTY_CLIENT_SECRET = new char[0];
	
	/**
	 * List of JSON fields whose contents are sensitive when dumped to a
	 * log file (i.e. access tokens, etc.)
	 */
	protected static final Collection<? extends String> DEFAULT_SENSITIVE_JSON_FIELDS
		= CollectionUtil.finalCollection(new String[]{"access_token", "refresh_token", "id_token"});
	/**
	 * Only the initial size of each parameter map; maps grow past two entries as needed.
	 */
	private static final int DEFAULT_ADDL_AUTH_PARAM_COUNT = 2;
	
	private final String m_issuer;
	private final String m_clientId;

	/**
	 * Not final, because setRequireRFC9068AccessTokens replaces it; the swap is not done under any
	 * lock.
	 */
	private SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> m_jwtFactory;
	private final OAuth2ProviderMetadataFactoryBase<M, ?> m_mdFactory;
	private final JOSEAlgValidator m_sigAlgValidator;
	private final JOSEAlgValidator m_encAlgValidator;
	private final ReadWriteLock m_mdLock = new ReadWriteLock();
	private final ReadWriteLock m_keysLock = new ReadWriteLock();
	
	private final CommonLogger m_logger;
	private HasClientSecrets m_clientCredentials;
	private SSLSocketFactory m_socketFactory;
	private HostnameVerifier m_hostnameVerifier;
	/**
	 * Guarded by m_mdLock; set once by getProviderMd().
	 */
	private M m_providerMd;
	/**
	 * Guarded by m_keysLock; created once by getProviderKeys() and afterwards only reset in place.
	 */
	private ProviderKeySet m_keys;
	private ClientAuthType m_clientAuthType;
	/**
	 * Per-grant parameter maps are null until first written; see getAddlAuthParamsMap.
	 */
	private Map<String, String> m_addlAllAuthParams;
	private Map<String, String> m_addlImplicitAuthParams;
	private Map<String, String> m_addlCodeAuthParams;
	private Map<String, String> m_addlPasswordAuthParams;
	private Map<String, String> m_addlClientAuthParams;
	private Map<String, String> m_addlExtAuthParams;
	private Map<String, String> m_addlRefreshAuthParams;
	
	private final ReadWriteLock m_encKeySelectorLock = new ReadWriteLock();
	/**
	 * Both enc selector fields are guarded by m_encKeySelectorLock; the combined one is a cache
	 * that is cleared whenever either source changes.
	 */
	private JOSEKeySelector m_encKeySelector;
	private JOSEKeySelector m_combinedEncKeySelector;
	
	private boolean m_autoUpdateJwks = false;
	private boolean m_treatAccessTokenAsOpaque = false;
	
	private boolean m_useBasicFormEncoding = false;
	private boolean m_requireRFC9068AccessTokens = false;
	/**
	 * Holds the value as requested, so -1 means "resolve from the property or default", not the
	 * skew actually in effect.
	 */
	private long m_maxClockSkew = -1;
	
	/**
	 * Creates a new OAuth2 client for the specified issuer.
	 * 
	 * @param issuerUri the issuer URI string
	 */
	protected OAuth2ClientBase(final String issuerUri) {
		// Neither a default client identifier nor credentials are set here, so requests fall back
		// to what a caller passes per call.
		this(issuerUri, null, null);
	}
	
	/**
	 * Creates a new OAuth2 client for the specified issuer.
	 * 
	 * @param issuerUri the issuer URI string
	 * @param logger the logger to use; {@code null} for none
	 */
	protected OAuth2ClientBase(final String issuerUri, final CommonLogger logger) {
		this(issuerUri, null, null, logger);
	}
	
	/**
	 * Creates a new OAuth2 client for the specified issuer and default client identifier.
	 * 
	 * @param issuerUri the issuer URI string
	 * @param clientId the default client identifier to use
	 * @param credentials the credentials to use when authenticating with the provider
	 */
	protected OAuth2ClientBase(final String issuerUri, final String clientId, final HasClientSecrets credentials) {
		this(issuerUri, clientId, credentials, null);
	}
	
	/**
	 * Creates a new OAuth2 client for the specified issuer and default client identifier.
	 * 
	 * @param issuerUri the issuer URI string
	 * @param clientId the default client identifier to use
	 * @param credentials the credentials to use when authenticating with the provider
	 * @param logger the logger to use; {@code null} for none
	 */
	protected OAuth2ClientBase(final String issuerUri, final String clientId, final HasClientSecrets credentials, final CommonLogger logger) {
		// The issuer must be non-empty. Its format is not checked here.
		if (!StringUtil.isDefined(issuerUri))
			throw new IllegalArgumentException("Issuer URI may not be null or empty");
		
		// A default client identifier requires a credentials supplier. Credentials without an
		// identifier are accepted.
		if (StringUtil.isDefined(clientId) && credentials == null)
			throw new IllegalArgumentException("If default client identifier is specified then client secret supplier must also be supplied");
		
		m_logger = (logger != null) ? logger : NullCommonLogger.INSTANCE;
		m_issuer = issuerUri;
		m_clientId = StringUtil.notEmpty(clientId);
		setClientCredentials(credentials);
		// The JWT factory must be in place before setMaxClockSkew runs below, because that method
		// pushes the skew into it.
		m_jwtFactory = GenericSignedJWTFactory.getNewInstance();
		// getProviderMdFactory() is abstract and called from this constructor, so subclass fields
		// are not yet initialized when it runs; implementations must not rely on them.
		m_mdFactory = getProviderMdFactory();
		m_sigAlgValidator = new SigningAlgValidator();
		m_encAlgValidator = new EncryptionAlgValidator();
		// Passing null selects STRONGEST, so getClientAuthType() never returns null.
		setClientAuthType(null);
		// -1 resolves the skew from the system property or the 500 msec default, and stores -1 so
		// later factory swaps resolve it again.
		setMaxClockSkew(-1);
	}
	
	/**
	 * Gets the factory that will be used to create new instances of the provider's metadata
	 * type for this client's provider. (This method is automatically invoked by the
	 * constructor of this type.)
	 * 
	 * @return the non-{@code null} factory
	 */
	protected abstract OAuth2ProviderMetadataFactoryBase<M, ?> getProviderMdFactory();
	
	/**
	 * Sets the locations and order for obtaining the metadata for the normative
	 * base URI of the target authorization server.
	 * 
	 * @param order 	the new value to set
	 * 
	 * @see	#getProviderMdLocationOrder()
	 */
	public void setProviderMdLocationOrder(final OAuth2ProviderMetadataFactoryBase.LocationOrder order) {
		// Only affects a metadata fetch that has not happened yet, since getProviderMd() caches
		// the first result.
		m_mdFactory.setLocationOrder(order);
	}
	
	/**
	 * Gets the locations and order for obtaining the metadata for the normative
	 * base URI of the target authorization server.
	 * 
	 * @return the property value
	 * 
	 * @see	#setProviderMdLocationOrder(OAuth2ProviderMetadataFactoryBase.LocationOrder)
	 */
	public OAuth2ProviderMetadataFactoryBase.LocationOrder getProviderMdLocationOrder() {
		return m_mdFactory.getLocationOrder();
	}
	
	/**
	 * Gets the default client identifier to use for this client when one is
	 * not explicitly specified.
	 * 
	 * @return the default client identifier; {@code null} if none
	 * 
	 * @see	#getClientCredentials()
	 */
	protected String getDefaultClientId() {
		return m_clientId;
	}
	
	/**
	 * Gets the OAuth2 client credentials supplier amongst which this client credentials
	 * are stored.
	 * 
	 * @return the client credentials supplier;
	 * {@code null} if none (i.e. a "public client")
	 * 
	 * @see	#setClientCredentials(HasClientSecrets)
	 */
	public HasClientSecrets getClientCredentials() {
		return m_clientCredentials;
	}

	/**
	 * Sets the OAuth2 client credentials supplier amongst which this client's
	 * credentials are supplied.
	 * 
	 * @param credentials the credentials to set; {@code null} if none (i.e. a "public client")
	 * 
	 * @see	#getClientCredentials()
	 */
	public void setClientCredentials(final HasClientSecrets credentials) {
		m_clientCredentials = credentials;
	}

	/**
	 * Gets the SSL socket factory to use when connecting with the OAuth2 provider.
	 * 
	 * @return the socket factory; {@code null} for none
	 */
	public SSLSocketFactory getSocketFactory() {
		return m_socketFactory;
	}

	/**
	 * Sets the SSL socket factory to use when connecting with the OAuth2 provider.
	 * 
	 * @param factory the socket factory; {@code null} for none
	 */
	public void setSocketFactory(final SSLSocketFactory factory) {
		m_socketFactory = factory;
		// Also passed to the metadata factory, so discovery fetches use the same TLS settings as
		// token requests.
		m_mdFactory.setSocketFactory(factory);
	}
	
	/**
	 * Gets the current hostname verifier for HTTPS connections.
	 * 
	 * @return the hostname verifier; {@code null} for none
	 * 
	 * @see #setHostnameVerifier(HostnameVerifier)
	 */
	public HostnameVerifier getHostnameVerifier() {
		return m_hostnameVerifier;
	}
	
	/**
	 * Sets the hostname verifier to use for HTTPS connections.
	 * 
	 * @param hostnameVerifier the hostname verifier to use; {@code null} to use
	 * platform default
	 * 
	 * @see #getHostnameVerifier()
	 */
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		m_hostnameVerifier = hostnameVerifier;
		// Also passed to the metadata factory, for the same reason as the socket factory.
		m_mdFactory.setHostnameVerifier(hostnameVerifier);
	}

	/**
	 * Gets the way in which this client will authenticate itself with the provider's
	 * endpoints.
	 * 
	 * @return the client authentication type; never {@code null}
	 * 
	 * @see	#setClientAuthType(ClientAuthType)
	 */
	public ClientAuthType getClientAuthType() {
		return m_clientAuthType;
	}

	/**
	 * Sets the way in which this client will authenticate itself with the provider's
	 * endpoints.
	 * 
	 * @param clientAuthType the client authentication type to use;
	 * if {@code null} a value of {@link ClientAuthType#STRONGEST} is set
	 * 
	 * @see	#getClientAuthType()
	 */
	public void setClientAuthType(final ClientAuthType clientAuthType) {
		// Null means STRONGEST, which setClientAuthentication resolves to BASIC.
		m_clientAuthType = (clientAuthType != null) ? clientAuthType : ClientAuthType.STRONGEST;
	}
	
	/**
	 * Sets the maximum permitted clock skew (in msec) between the local clock and the
	 * clock of the issuer that the JWT factory will tolerate. A negative value selects
	 * the value of the {@link #PROP_MAX_CLOCK_SKEW} system property if set, otherwise
	 * 500 msec.
	 * 
	 * @param maxClockSkew the new value to set (in msec)
	 */
	public void setMaxClockSkew(long maxClockSkew) {
		// The raw value is kept, even a negative one, so that setRequireRFC9068AccessTokens
		// re-applies the same choice; a negative value reads the system property again at that
		// time.
		m_maxClockSkew = maxClockSkew;
		// Example: -1 with the property set to "2000" gives 2000. -1 with the property unset or
		// empty gives 500. The second argument to parseLong is the 500 fallback for that call.
		if (maxClockSkew < 0) {
			final String prop = System.getProperty(PROP_MAX_CLOCK_SKEW);
			if (StringUtil.isDefined(prop))
				maxClockSkew = NumberUtil.parseLong(prop, 500L);
			else
				maxClockSkew = 500L;
		}
		
		// Only the JWT factory current at this moment gets the value.
		getJwtFactory().setMaxClockSkew(maxClockSkew);
	}
	
	/**
	 * Indicates if the OAuth2 provider issuer URI must exactly match the {@code iss} value of its current metadata document.
	 * 
	 * @return {@code true} to validate; {@code false} otherwise
	 */
	public boolean isValidateIssuer() {
		return m_mdFactory.isValidateIssuer();
	}

	/**
	 * Determines if the OAuth2 provider issuer URI must exactly match the {@code iss} value of its current metadata document.
	 * 
	 * @param validateIssuer {@code true} to validate; {@code false} otherwise
	 */
	public void setValidateIssuer(boolean validateIssuer) {
		// Only checked when metadata is fetched; metadata that is already cached is not checked
		// again.
		m_mdFactory.setValidateIssuer(validateIssuer);
	}
	

	/**
	 * Sets an additional key selector to use when selecting keys for decrypting
	 * JWE/JWT tokens returned by the authorization server.  It is consulted together
	 * with the provider's key selector.
	 * 
	 * @param selector the key selector to use; {@code null} to remove a previously set selector
	 * 
	 * @see #getEncKeySelector()
	 */
	public void setEncKeySelector(final JOSEKeySelector selector) {
		// Clearing the combined selector under the same write lock means a reader never sees a
		// combined selector built from an older custom selector.
		final LockState lock = m_encKeySelectorLock.lockForWrite();
		try {
			this.m_encKeySelector = selector;
			m_combinedEncKeySelector = null;
		} finally {
			lock.close();
		}
	}
	
	/**
	 * Gets the encryption key selector that this client will use when attempting to
	 * decrypt JWE/JWT tokens returned by the authorization server. If no custom key
	 * selector was provided by {@link #setEncKeySelector(JOSEKeySelector)} then the
	 * provider's key selector is returned; otherwise a selector combining both.
	 * 
	 * @return the key selector
	 * 
	 * @throws MalformedURLException if the JWKS URL of the connected provider's
	 * metadata document is a malformed URL
	 * @throws JWValidationException if validation fails
	 * @throws ProviderMetadataValidationException if an error with the provider's metadata occurs
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * 
	 * @see #setEncKeySelector(JOSEKeySelector)
	 */
	public JOSEKeySelector getEncKeySelector()
			throws MalformedURLException, JWValidationException, ProviderMetadataValidationException, IOException, HttpException {
		// The enc selector fields are read under this lock; the read lock is closed before the
		// write lock below is taken, so the write section must check the cached selector again.
		LockState encLock = m_encKeySelectorLock.lockForRead();
		try {
			// With no custom selector the provider's own selector is returned directly, and
			// nothing is cached in m_combinedEncKeySelector.
			if (m_encKeySelector == null)
				return getProviderKeys().getKeySelector();
			else if (m_combinedEncKeySelector != null)
				return m_combinedEncKeySelector;
		} finally {
			encLock.close();
		}
		
		// m_encKeySelector is not null, but combined key selector is (i.e. we're going to create it here):
		encLock = m_encKeySelectorLock.lockForWrite();
		try {
			// Another thread may have built the combined selector between the read lock closing
			// and this write lock opening; the check keeps only one instance. getProviderKeys()
			// runs while this lock is held, so this lock is always taken before the keys lock
			// here; code that took this lock while holding the keys lock would reverse that order.
			if (m_combinedEncKeySelector == null)
				m_combinedEncKeySelector = new ManifoldKeySelector(m_encKeySelector, getProviderKeys().getKeySelector());
			return m_combinedEncKeySelector;
		} finally {
			encLock.close();
		}
		
	}
	
	
	/**
	 * Gets the current set of additional (or replacement, if applicable) authorization parameters to include
	 * with the OAuth2 authorization requests performed by this client for the specified grant type.
	 * The behaviors of this method and the specific values returned have the following properties:
	 * 
	 * <ul>
	 * <li>If {@code type} is {@code null} or {@link GrantType#ALL ALL} then the set
	 *     returned is the set of additional parameters that will be included with all
	 *     authorization requests performed by this client.  Concretely, the
	 *     {@linkplain #setAdditionalAuthParams(GrantType, Map) setter} with
	 *     a {@link GrantType#ALL ALL} grant type can be used to modify these values.</li>
	 * <li>If {@code type} is a specific grant type then the set
	 *     returned is the set of additional authorization parameters that will be 
	 *     included with <em>only</em> authorization requests performed
	 *     by this client for that specific grant type.</li>
	 * </ul>
	 * 
	 * @param type	the grant type for which the additional authorization parameters
	 * 				are of interest; may be {@code null} if a {@link GrantType#ALL} grant
	 * 				is implied
	 * @param create {@code true} if an instance should be created if none exists already
	 * @return	map of additional parameter names to their values; {@code null} if none exists
	 * 			and {@code create} is {@code false}.  The returned instance is
	 * 			always a live instance (i.e. modifications here will impact the parameters
	 * 			that will be sent), so care should be taken to synchronize access if
	 * 			necessary.
	 */
	protected Map<String, String> getAddlAuthParamsMap(GrantType type, boolean create) {
		// Null and ALL select the same map.
		if (type == null)
			type = GrantType.ALL;
		
		// Maps are created lazily and only when create is true, and access is not synchronized
		// here. A null return with create false means nothing was ever set for that type.
		switch (type) {
			case IMPLICIT:
				if (create && m_addlImplicitAuthParams == null)
					m_addlImplicitAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlImplicitAuthParams;
			case CODE:
				if (create && m_addlCodeAuthParams == null)
					m_addlCodeAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlCodeAuthParams;
			case PASSWORD:
				if (create && m_addlPasswordAuthParams == null)
					m_addlPasswordAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlPasswordAuthParams;
			case CLIENT:
				if (create && m_addlClientAuthParams == null)
					m_addlClientAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlClientAuthParams;
			case EXTENSION:
				if (create && m_addlExtAuthParams == null)
					m_addlExtAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlExtAuthParams;
			case REFRESH:
				if (create && m_addlRefreshAuthParams == null)
					m_addlRefreshAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlRefreshAuthParams;
			case ALL:
				if (create && m_addlAllAuthParams == null)
					m_addlAllAuthParams = new HashMap<String, String>(
							CollectionUtil.getHashInitialCapacity(DEFAULT_ADDL_AUTH_PARAM_COUNT));
				return m_addlAllAuthParams;
			// Reached only for a grant type constant not listed above; such a constant needs its
			// own field and case before it can hold parameters.
			default:
				throw new IllegalStateException("Unsupported grant type enum value " + type.toXml());
		}
	}
	
	
	/**
	 * Gets the combined set of additional authorization grant parameters that will actually be
	 * included with requests for the specified grant type.  The difference between this method and
	 * {@link #getAdditionalAuthParams(GrantType)} is that this set will include additional
	 * authorization parameters that have been set with {@code null} or {@link GrantType#ALL ALL}
	 * as well those meant for the specified grant type; values for the specific grant type
	 * take precedence.
	 * 
	 * @param type	the grant type for which the additional authorization parameters
	 * 				are of interest; may be {@code null} if a {@link GrantType#ALL} grant
	 * 				is implied (i.e. if {@code null} then additional authorization parameters
	 * 				that will be used for all grant types will be returned.
	 * 
	 * @return	the immutable set of additional authorization parameters that will be included with
	 * 			requests for the specified grant type;
	 * 			never {@code null}, but may be empty
	 * 
	 * @see #getAdditionalAuthParams(GrantType)
	 */
	public Collection<? extends Entry<? extends String, ? extends String>> getCombinedAdditionalAuthParams(final GrantType type) {
		// create is false, so reading combined parameters never allocates maps.
		final Map<String, String> allMap = getAddlAuthParamsMap(GrantType.ALL, false);
		Map<String, String> typeMap = null;
		// For null or ALL only the ALL map is used, so there is nothing to merge.
		if (type != null && type != GrantType.ALL)
			typeMap = getAddlAuthParamsMap(type, false);
		
		Collection<? extends Entry<? extends String, ? extends String>> result;
		// When only one map exists the result is an unmodifiable view of the live map, so later
		// changes to it show through.
		if (typeMap == null) {
			if (allMap != null)
				result = Collections.unmodifiableCollection(allMap.entrySet());
			else
				result = Collections.emptyList();
		} else if (allMap == null) {
			result = Collections.unmodifiableCollection(typeMap.entrySet());
		} else {
			// When both maps exist the result is a snapshot copy, so later changes are not
			// reflected in it.
			final Map<String, String> combined = new HashMap<String, String>(
										CollectionUtil.getHashInitialCapacity(allMap.size() + typeMap.size()));
			combined.putAll(allMap);
			// Type-specific values are put second so they replace ALL values with the same name.
			// Example: ALL {scope:"a", x:"1"} and CODE {scope:"b"} combine to {scope:"b", x:"1"}.
			combined.putAll(typeMap);
			result = Collections.unmodifiableCollection(combined.entrySet());
		}
		
		return result;
	}
	
	
	/**
	 * Gets the current set of additional authorization parameters
	 * to include with the OAuth2 authorization requests performed by this client for
	 * the specified grant type.  Note that if {@code type} is a specific grant type then the
	 * authorization parameters returned by this method are <em>not</em> combined with those
	 * meant for all grant types; for that see {@link #getCombinedAdditionalAuthParams(GrantType)}.
	 * 
	 * @param type	the grant type for which the additional authorization parameters
	 * 				are of interest; may be {@code null} if a {@link GrantType#ALL} grant
	 * 				is implied (i.e. if {@code null} then additional authorization parameters
	 * 				that will be used for all grant types will be returned.
	 * @return	the immutable set of additional authorization parameters that will be included with
	 * 			authorization requests performed for the specified grant type; never {@code null}, but may be empty
	 * 
	 * @see #getCombinedAdditionalAuthParams(GrantType)
	 */
	public Collection<? extends Entry<? extends String, ? extends String>> getAdditionalAuthParams(final GrantType type) {
		Collection<? extends Entry<? extends String, ? extends String>> result;
		// Not merged with the ALL map. An unset type gives an empty list, not null.
		final Map<String, String> map = getAddlAuthParamsMap(type, false);
		if (map != null)
			result = Collections.unmodifiableCollection(map.entrySet());
		else
			result = Collections.emptyList();
		return result;
	}
	
	/**
	 * Sets this client's additional authorization parameters to include with authorization
	 * requests made to the authorization server from a JSON representation.
	 * 
	 * @param json contents previously retrieved by {@link #getAdditionalAuthParams(boolean)} or
	 * 		manually constructed to adhere to that method's format; never {@code null}
	 * 
	 * @throws JSONParseException if a JSON parsing error occurs
	 * 
	 * @see #getAdditionalAuthParams(boolean)
	 */
	public void setAdditionalAuthParams(final String json) throws JSONParseException {
		// A null json fails when the StringReader is constructed, since it takes the length of the
		// string. Parse errors surface as JSONParseException.
		final JSONParser parser = JWJsonParserFactory.getInstance().newParser(new StringReader(json));
		parser.setHandler(new AdditionalAuthParams(this));
		parser.parse();
	}
	
	/**
	 * Creates and returns a JSON representation of the additional authorization
	 * grant parameters that this client will add to requests, and optionally
	 * formats the result.
	 * 
	 * @param indent indicates if the returned JSON content should be indented
	 * (and also use whitespace);
	 * pass {@code false} for a more compact presentation
	 * @return	a JSON representation of the currently set additional authorization grant parameters;
	 * 			never {@code null}
	 * 
	 * @throws IOException if an I/O error occurs
	 * 
	 * @see #setAdditionalAuthParams(String)
	 */
	public String getAdditionalAuthParams(final boolean indent) throws IOException {
		final StringWriter writer = new StringWriter();
		final JSONSerializer jsonOut = new JSONSerializer(writer);
		jsonOut.setIndent(indent);
		// Two-space whitespace is used only with indentation; compact output adds no whitespace.
		if (indent)
			jsonOut.setWhitespace("  ");
		
		final AdditionalAuthParams toOut = new AdditionalAuthParams(this);
		toOut.toJson(jsonOut);
		
		return writer.toString();
	}
	
	
	/**
	 * Sets the additional (or replacement, if applicable) authorization parameters to include
	 * with the OAuth2 authorization requests performed by this client for the specified grant type.
	 * 
	 * @param type	the grant type for which the additional authorization parameters
	 * 				are to set; may be {@code null} if a {@link GrantType#ALL} grant type
	 * 				is implied
	 * @param params the new additional authorization parameters to be included with requests;
	 * 		values here will <em>replace</em> those previously set; value may be {@code null}
	 * 		if previously set values should be simply removed
	 */
	public void setAdditionalAuthParams(
			final GrantType type,
			final Map<? extends String, ? extends String> params) {
		// A null map becomes an empty list, so the call still clears previously set values.
		setAdditionalAuthParams(type, (params != null) ? params.entrySet() : Collections.<Entry<String, String>>emptyList());
	}
	
	/**
	 * Sets the additional (or replacement, if applicable) authorization parameters to include
	 * with the OAuth2 authorization requests performed by this client for the specified grant type.
	 * 
	 * @param type	the grant type for which the additional authorization parameters
	 * 				are to set; may be {@code null} if a {@link GrantType#ALL} grant type
	 * 				is implied
	 * @param params the new additional authorization parameters to be included with requests;
	 * 		values here will <em>replace</em> those previously set; value may be {@code null}
	 * 		if previously set values should be simply removed
	 */
	public void setAdditionalAuthParams(
			final GrantType type,
			final Collection<? extends Entry<? extends String, ? extends String>> params) {
		// create is true, so after this call the map for the type exists even when params is
		// empty; it is left empty, not null.
		final Map<String, String> map = getAddlAuthParamsMap(type, true);
		// Old values are cleared first, so this replaces rather than merges. For duplicate keys in
		// params the last entry wins.
		map.clear();
		if (!CollectionUtil.isEmpty(params)) {
			for (final Entry<? extends String, ? extends String> param : params)
				map.put(param.getKey(), param.getValue());
		}
	}
	
	
	/**
	 * Adds or replaces the value of the specified custom authorization parameter (for the specified grant type).
	 * 
	 * @param type	 the grant type for which the additional authorization parameter
	 * 				is to be set; may be {@code null} if a {@link GrantType#ALL} grant type
	 * 				is implied
	 * @param name the custom authorization parameter name; if not {@linkplain StringUtil#isDefined(String) defined}
	 *            then nothing is done
	 * @param value the new custom authorization parameter value
	 * 
	 * @see #getAdditionalAuthParams(GrantType)
	 * @see #setAdditionalAuthParams(GrantType, Map)
	 * @see #removeAdditionalAuthParam(GrantType, String)
	 */
	public void addAdditionalAuthParam(final GrantType type, final String name, final String value) {
		// A null value is stored as is. An undefined name is ignored without error.
		if (StringUtil.isDefined(name))
			getAddlAuthParamsMap(type, true).put(name, value);
	}

	/**
	 * Removes the specified custom authorization parameter (for the specified grant type).
	 * 
	 * @param type  the grant type for which the additional authorization parameter
	 * 				is to be removed; may be {@code null} if a {@link GrantType#ALL} grant type
	 * 				is implied
	 * @param name the custom authorization parameter name to remove; if not
	 * {@linkplain StringUtil#isDefined(String) defined} then nothing is removed
	 * 
	 * @return {@code true} if the parameter was removed or {@code false} if
	 * it wasn't found in the list of currently set custom additional authorization parameters
	 * 
	 * @see #getAdditionalAuthParams(GrantType)
	 * @see #setAdditionalAuthParams(GrantType, Map)
	 * @see #addAdditionalAuthParam(GrantType, String, String)
	 */
	public boolean removeAdditionalAuthParam(final GrantType type, final String name) {
		final Map<String, String> map = getAddlAuthParamsMap(type, false);
		// A name mapped to a null value gives false from remove(), even though the entry is
		// removed.
		if (StringUtil.isDefined(name) && map != null)
			return (map.remove(name) != null);
		else
			return false;
	}
	/**
	 * Gets the JOSE algorithm validator to use for signature algorithms.
	 * 
	 * @return the non-{@code null} validator
	 */
	protected JOSEAlgValidator getSigAlgValidator() {
		return m_sigAlgValidator;
	}
	
	/**
	 * Gets the JOSE algorithm validator to use for encryption algorithms.
	 * 
	 * @return the non-{@code null} validator
	 */
	protected JOSEAlgValidator getEncAlgValidator() {
		return m_encAlgValidator;
	}
	
	/**
	 * Gets the read-write lock to use for synchronizing access to provider metadata.
	 * 
	 * @return the non-{@code null} read-write lock
	 * 
	 * @see #m_providerMd
	 */
	protected ReadWriteLock getMdLock() {
		return m_mdLock;
	}
	
	/**
	 * Gets the read-write lock to use for synchronizing access to provider keys.
	 * 
	 * @return the non-{@code null} read-write lock
	 * 
	 * @see #m_keys
	 */
	protected ReadWriteLock getKeysLock() {
		return m_keysLock;
	}
	
	/**
	 * Gets the issuer (base) URI of the OAuth 2.0 authorization server.
	 * 
	 * @return the non-empty non-{@code null} string
	 */
	public String getIssuer() {
		return m_issuer;
	}
	
	/**
	 * Gets the logger to use with this item.
	 * 
	 * @return the non-{@code null} logger
	 */
	protected CommonLogger getLogger() {
		return m_logger;
	}
	
	/**
	 * Gets the values for the attributes that pertain to the calling entity identified
	 * by the specified opaque access token.
	 * 
	 * @param accessToken the access token to read attributes for; never {@code null}
	 * @param attrNames the attributes of interest; if {@code null} or empty then all
	 * attributes will attempted to be read
	 * @return a map of attribute names to a collection of their values
	 * 
	 * @throws MalformedURLException if a configured endpoint URL is malformed
	 * @throws ProviderMetadataValidationException if the configured provider metadata
	 * is missing a required value
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public Map<? extends String, ? extends Collection<? extends String>> readAttrs(final String accessToken, final Collection<? extends String> attrNames)
			throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		
		Map<? extends String, ? extends Collection<? extends String>> result;
		
		// The log builder is closed when the call returns or throws, so every log entry for the
		// request goes through one builder.
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = readAttrs(accessToken, attrNames, log, 0);
		}
		
		return result;
	}
	
	
	
	/**
	 * Gets the values for the attributes that pertain to the calling entity identified
	 * by the specified opaque access token.
	 * 
	 * @param accessToken the access token to read attributes for; never {@code null}
	 * @param attrNames the attributes of interest; if {@code null} or empty then all
	 * attributes will attempted to be read
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return a map of attribute names to a collection of their values
	 * 
	 * @throws MalformedURLException if a configured endpoint URL is malformed
	 * @throws ProviderMetadataValidationException if the configured provider metadata
	 * is missing a required value
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public abstract Map<? extends String, ? extends Collection<? extends String>> readAttrs(final String accessToken, final Collection<? extends String> attrNames,
			final LogMessageBuilder log, int indentLevel)
			throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException;
	

	/**
	 * Gets the current JWT factory that this client is configured to use when parsing
	 * {@linkplain SignedJWT JWTs}.
	 * 
	 * @return the non-{@code null} factory
	 * 
	 * @see #setRequireRFC9068AccessTokens(boolean)
	 */
	public SignedJWTFactory<SignedJWT<JWTClaims>, JWTClaims> getJwtFactory() {
		return m_jwtFactory;
	}


	/**
	 * Indicates if this client requires issued access tokens to conform to RFC9068.
	 * 
	 * @return {@code true} if access tokens are required to conform to RFC9068; {@code false} otherwise
	 * 
	 * @see #setRequireRFC9068AccessTokens(boolean)
	 */
	public boolean isRequireRFC9068AccessTokens() {
		return m_requireRFC9068AccessTokens;
	}


	/**
	 * Determines if access tokens are required to conform to RFC9068.
	 * 
	 * @param requireRFC9068AccessTokens {@code true} to require RFC9068 conformance; {@code false} otherwise
	 * 
	 * @see #isRequireRFC9068AccessTokens
	 */
	public void setRequireRFC9068AccessTokens(boolean requireRFC9068AccessTokens) {
		// The factory is replaced only on a real change, so setting the same value twice keeps the
		// existing factory and its state.
		final boolean changed = (requireRFC9068AccessTokens != isRequireRFC9068AccessTokens());
		m_requireRFC9068AccessTokens = requireRFC9068AccessTokens;
		
		// Any factory reference a caller got earlier from getJwtFactory() stays the old one after
		// this swap.
		if (changed) {
			if (isRequireRFC9068AccessTokens())
				m_jwtFactory = StandardRFC9068AccessTokenFactory.getNewInstance();
			else
				m_jwtFactory = GenericSignedJWTFactory.getNewInstance();
			
			// A new factory starts without the configured skew, so the stored raw value is applied
			// to it again.
			setMaxClockSkew(m_maxClockSkew);
		}
	}


	/**
	 * Gets the metadata (freshly obtained if need be) for the connected OAuth2 provider.
	 * 
	 * @return the non-{@code null} provider metadata
	 * 
	 * @throws MalformedURLException if a configured endpoint URL is malformed
	 * @throws ProviderMetadataValidationException if the configured provider metadata
	 * is missing a required value
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public M getProviderMd()
			throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException {
		// Provider metadata is cached on first success and then returned as is by every later
		// call. Discovery settings such as location order, issuer validation, socket factory or
		// hostname verifier only affect a fetch that has not yet happened.
		LockState lock = getMdLock().lockForRead();
		try {
			if (m_providerMd != null)
				return m_providerMd;
		} finally {
			lock.close();
		}
		
		// Metadata isn't cached locally; obtain/retrieve it:
		lock = getMdLock().lockForWrite();
		// The fetch runs while the write lock is held, so concurrent callers wait for the first
		// fetch instead of each fetching. If the fetch throws, m_providerMd stays null and the
		// next call tries again.
		try {
			// Of course someone else may have beaten us to it:
			if (m_providerMd == null)
				m_providerMd = m_mdFactory.newInstanceFromProvider(getIssuer());
			return m_providerMd;
		} finally {
			lock.close();
		}
	}
	
	
	/**
	 * Gets the keys to used with the connected OAuth2 provider.
	 * @return the non-{@code null} set of provider keys
	 * 
	 * @throws MalformedURLException if a problem with the provider's JWKS endpoint occurs
	 * @throws ProviderMetadataValidationException if the configured provider metadata
	 * is missing a required value
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws JWValidationException If something is wrong with a JWT in our interaction with the server
	 * 
	 * @see #resetProviderKeys()
	 */
	public ProviderKeySet getProviderKeys()
			throws MalformedURLException, ProviderMetadataValidationException, IOException, HttpException, JWValidationException {
		
		LockState lock = getKeysLock().lockForRead();
		String jwksUri;
		try {
			if (m_keys != null)
				return m_keys;
	
		} finally {
			lock.close();
		}
		
		// Keys aren't cached; get the provider JWKS metadata in order to configure it:
		jwksUri = getProviderMd().getJwksUri();
		// The JWKS URI is read before this write lock is taken, so a metadata fetch never runs
		// while the keys lock is held.
		lock = getKeysLock().lockForWrite();
		// The key set gets the credentials, socket factory, hostname verifier and logger current
		// at creation. Later calls to setSocketFactory or setHostnameVerifier are not passed on by
		// this class to a key set that already exists.
		try {
			// of course someone may have beaten us to it:
			if (m_keys == null)
				m_keys = new ProviderKeySet(jwksUri, getClientCredentials(), getSocketFactory(), getHostnameVerifier(), getLogger());
			return m_keys;
		
		} finally {
			lock.close();
		}
	}
	
	
	/**
	 * Resets the currently cached JWKS and key selector metadata in this provider's keys, and
	 * discards the combined encryption key selector.
	 * 
	 * @see #getProviderKeys()
	 */
	public void resetProviderKeys() {
		// The keys lock and the enc selector lock are taken one after the other, never nested, so
		// this method cannot hold both at once.
		final LockState sigLock = getKeysLock().lockForWrite();
		try {
			// The ProviderKeySet instance is kept and only reset, so the next getProviderKeys()
			// returns the same object. If keys were never loaded there is nothing to reset.
			if (m_keys != null)
				m_keys.reset();
		} finally {
			sigLock.close();
		}
		
		// The combined selector wraps the provider selector, so it is dropped here; the next
		// getEncKeySelector() call builds a new one.
		final LockState encLock = m_encKeySelectorLock.lockForWrite();
		try {
			m_combinedEncKeySelector = null;
			
		} finally {
			encLock.close();
		}
	}
	
	
	
	/**
	 * Indicates if a JWT access token whose signature fails validation is validated once
	 * more after the provider keys have been {@linkplain #resetProviderKeys() reset}.
	 * 
	 * @return {@code true} to perform auto updates; {@code false} otherwise
	 * 
	 * @see #setAutoUpdateJwks(boolean)
	 */
	public boolean isAutoUpdateJwks() {
		return m_autoUpdateJwks;
	}
	
	
	/**
	 * Sets if a JWT access token whose signature fails validation is validated once
	 * more after the provider keys have been {@linkplain #resetProviderKeys() reset}.
	 * 
	 * @param autoUpdateJwks {@code true} to perform automatic updates; {@code false} otherwise
	 * 
	 * @see #isAutoUpdateJwks()
	 */
	public void setAutoUpdateJwks(boolean autoUpdateJwks) {
		this.m_autoUpdateJwks = autoUpdateJwks;
	}
	
	
	/**
	 * Indicates if access tokens received from the authorization server should be treated as opaque  (i.e. won't be parsed for claims).
	 * 
	 * @return {@code true} to treat tokens received as opaque; {@code false} otherwise (i.e. will parse for claims)
	 * 
	 * @see #setTreatAccessTokenAsOpaque(boolean)
	 */
	public boolean isTreatAccessTokenAsOpaque() {
		return m_treatAccessTokenAsOpaque;
	}

	/**
	 * Determines if access tokens received from the authorization server should be treated as opaque  (i.e. won't be parsed for claims).
	 * 
	 * @param treatAccessTokenAsOpaque {@code true} to treat tokens received as opaque; {@code false} otherwise (i.e. will parse for claims)
	 * 
	 * @see #isTreatAccessTokenAsOpaque()
	 */
	public void setTreatAccessTokenAsOpaque(boolean treatAccessTokenAsOpaque) {
		m_treatAccessTokenAsOpaque = treatAccessTokenAsOpaque;
	}


	/**
	 * Indicates if the client identifier and secret are form-encoded
	 * ({@code application/x-www-form-urlencoded}) before being used in
	 * HTTP basic client authentication.
	 * 
	 * @return {@code true} to form-encode the values; {@code false} to use them as is
	 * 
	 * @see #setUseBasicFormEncoding(boolean)
	 */
	public boolean isUseBasicFormEncoding() {
		return m_useBasicFormEncoding;
	}


	/**
	 * Sets if the client identifier and secret are form-encoded
	 * ({@code application/x-www-form-urlencoded}) before being used in
	 * HTTP basic client authentication.
	 * 
	 * @param useBasicFormEncoding {@code true} to form-encode the values; {@code false} to use them as is
	 * 
	 * @see #isUseBasicFormEncoding()
	 */
	public void setUseBasicFormEncoding(boolean useBasicFormEncoding) {
		m_useBasicFormEncoding = useBasicFormEncoding;
	}
	
	
	/**
	 * Attempts to obtain the requested attributes from the specified token.
	 * 
	 * @param attrsMap the result map to which obtained attributes are added
	 * @param token the token to retrieve values from
	 * @param attrs the attributes to obtain; may be empty or {@code null} if <em>all</em>
	 * attributes should be retrieved from the passed-in token
	 * 
	 * @return the attributes that are listed as excluded in the token and should be
	 * retrieved elsewhere; if {@code attrs} is given, only those of them without values
	 * in the token; {@code null} if there are none
	 */
	protected Collection<? extends String> getAttrsFromToken(
			final Map<String, Collection<? extends String>> attrsMap, final JWT<?, ?> token, final Collection<? extends String> attrs) {
		// Stays null unless at least one attribute has to be fetched elsewhere, so callers must
		// handle a null return.
		Collection<String> notRetrieved = null;
		if (!CollectionUtil.isEmpty(attrs)) {
			// Try to retrieve requested attributes locally:
			for (final String attr : attrs) {
				// Requested-names mode: an attribute with values is copied. One without values is
				// recorded only if the token's "excluded" claim names it; otherwise it is dropped
				// silently.
				final Collection<? extends String> values = token.getClaims().getArrayOfStringsValue(attr);
				if (!CollectionUtil.isEmpty(values)) {
					// Attributes values present; read em:
					attrsMap.put(attr, values);
				} else if (token.getClaims().getArrayOfStringsValue("excluded").contains(attr)) {
					// No values present but the attribute is listed as excluded; record it
					// so that it can be read elsewhere:
					if (notRetrieved == null)
						notRetrieved = new ArrayList<String>();
					notRetrieved.add(attr);
				}
			}
			
		} else {
			// If no attributes were listed then we'll just read everything that the token has:
			for (final String attr : token.getClaims().getValueNames()) {
				final Collection<? extends String> values = token.getClaims().getArrayOfStringsValue(attr);
				// All-claims mode: the values of the "excluded" claim become the not-retrieved
				// list, and every other claim name not already in the map is copied as read,
				// even when it gives no values. Example: claims {name:["a"], excluded:["email"]}
				// fill the map with {name:["a"]} and return ["email"]. Asking for
				// ["name","email","phone"] on the same token gives the same map and list, and
				// "phone" is dropped.
				if ("excluded".equals(attr)) {
					// Record the excluded attributes as not retrieved:
					if (notRetrieved == null)
						notRetrieved = new ArrayList<String>();
					for (final String excluded : values)
						notRetrieved.add(excluded);
					
				} else {
					attrsMap.putIfAbsent(attr, values);
				}
			}
		}
		
		return notRetrieved;
	}
	
	
	/**
	 * Attempts to discern the requested attribute values from the specified token but
	 * if they aren't present, then attempts to retrieve them by calling the endpoint
	 * associated with this instance.
	 * 
	 * @param accessToken a previously obtained access token; never {@code null}
	 * @param attrNames the attribute names of interest. If {@code null} or empty
	 * then all attribute names available amongst the access token will be obtained
	 * @return a map of attribute names to their retrieved values
	 * 
	 * @throws MalformedURLException if a configured endpoint is malformed
	 * @throws ProviderMetadataValidationException if the provider metadata doesn't
	 * contain a required value
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if the provider endpoint returns a non-success HTTP status code
	 * @throws JWValidationException if validation of the token fails
	 * @throws JSONParseException if JSON output is invalid  
	 */
	public Map<? extends String, ? extends Collection<? extends String>> getAttrs(final String accessToken, final Collection<? extends String> attrNames)
			throws MalformedURLException, ProviderMetadataValidationException, JWValidationException, IOException, HttpException, JSONParseException {
		
		Map<? extends String, ? extends Collection<? extends String>> result;
		
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = getAttrs(accessToken, attrNames, log, 0);
		}
		
		return result;
		
	}
	
	
	/**
	 * Attempts to discern the requested attribute values from the specified token but
	 * if they aren't present, then attempts to retrieve them by calling the endpoint
	 * associated with this instance.
	 * 
	 * @param accessToken a previously obtained access token; never {@code null}
	 * @param attrNames the attribute names of interest. If {@code null} or empty
	 * then all attribute names available amongst the access token will be obtained
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return a map of attribute names to their retrieved values
	 * 
	 * @throws MalformedURLException if a configured endpoint is malformed
	 * @throws ProviderMetadataValidationException if the provider metadata doesn't
	 * contain a required value
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if the provider endpoint returns a non-success HTTP status code
	 * @throws JWValidationException if validation of the token fails
	 * @throws JSONParseException if JSON output is invalid  
	 */
	public Map<? extends String, ? extends Collection<? extends String>> getAttrs(final String accessToken, Collection<? extends String> attrNames,
			final LogMessageBuilder log, final int indentLevel)
			throws MalformedURLException, ProviderMetadataValidationException, JWValidationException, IOException, HttpException, JSONParseException {
		// Map capacity is sized from the number of requested names, or 16 when none are given.
		final Map<String, Collection<? extends String>> attrs
				= new HashMap<String, Collection<? extends String>>(
						CollectionUtil.getHashInitialCapacity(
								(attrNames != null) ? attrNames.size() : 16));
		Map<? extends String, ? extends Collection<? extends String>> remoteAttrs = null;
		
		// With opaque handling on, or a value that does not look like a compact JWT, no local
		// parsing happens and every attribute is read from the server below.
		if (!isTreatAccessTokenAsOpaque() && getJwtFactory().isLikelyCompactSerialization(accessToken)) {
			// Looks like a JWT; try to read the attributes from its claims locally:
			int pass = (isAutoUpdateJwks()) ? 2 : 1;
			
			// Here we'll iterate on the signature verification step since we may need to
			// reset the key set and kick the validation process off again
			
			while (pass > 0) {
				try {
					// Both selectors are fetched again on each pass, so after a reset the retry
					// uses the reloaded provider keys. A JWValidationException other than a
					// signature failure is not caught here and ends the call.
					final SignedJWT<JWTClaims> jwt
							= getJwtFactory().newInstance(
									accessToken,
									getEncAlgValidator(),
									getEncKeySelector(),
									getSigAlgValidator(),
									getProviderKeys().getKeySelector());
					// Success: don't retry again
					pass = 0;
					// We'll eliminate any locally gotten attributes from our request
					// after processing the values that we can retrieve locally:
					final Collection<? extends String> remoteList = getAttrsFromToken(attrs, jwt, attrNames);
					// The remote list only holds attributes the token names under "excluded".
					// Requested attributes that are missing from the token and not listed there
					// are not asked for remotely.
					if (!CollectionUtil.isEmpty(remoteList)) {
						// Attempt to read the remainder from the server:
						remoteAttrs = readAttrs(accessToken, remoteList, log, indentLevel);
						// Use the filtered list with respect to the retrieved values to ensure that the
						// retrieved values are read into the map below:
						attrNames = remoteList;
					}
				
				} catch (JWSignatureValidationException x) {
					// Pass count example: with auto update on, pass starts at 2; the first
					// signature failure makes it 1, resets the keys and tries again; a second
					// failure makes it 0 and rethrows. With auto update off, pass starts at 1, so
					// the first failure rethrows without a reset.
					if (--pass > 0) {
						// retry against refreshed keys:
						resetProviderKeys();
					} else {
						throw x;
					}
				} catch (JWEKeyManagementException x) {
					// It's an encrypted token; we couldn't decrypt
					// it locally (NOT a signature verification failure,
					// so no need to retry); read
					// the attrs from the server (if able):
					pass = 0;
				}
			}
		}
		
		// An empty result covers three cases: the token was not parsed, it could not be decrypted,
		// or it gave no values. In each case the server is asked for attrNames, which may by now
		// be the narrowed remote list.
		if (attrs.isEmpty())
			remoteAttrs = readAttrs(accessToken, attrNames, log, indentLevel);
		
		if (remoteAttrs != null) {
			// With named attributes, only those names are copied from the server reply, and names
			// with empty or missing values are skipped.
			if (!CollectionUtil.isEmpty(attrNames)) {
				for (final String name : attrNames) {
					final Collection<? extends String> values = remoteAttrs.get(name);
					if (!CollectionUtil.isEmpty(values))
						attrs.put(name, values);
				}
			} else {
				// With no names requested, values already read from the token win over server
				// values for the same name, and empty server values are skipped.
				for (final Map.Entry<? extends String, ? extends Collection<? extends String>> entry : remoteAttrs.entrySet()) {
					if (!attrs.containsKey(entry.getKey()) && !CollectionUtil.isEmpty(entry.getValue()))
						attrs.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		return attrs;
	}
	
	
	/**
	 * Sets the client authentication to use with the specified token request
	 * according to this client's {@linkplain #getClientAuthType() client}
	 * {@linkplain ClientAuthType authentication type}.
	 * 
	 * @param tokenRequest the non-{@code null} token request to set authentication on
	 * @param tokenContent the non-{@code null} request contents to set client authentication
	 * on (if need be);
	 * The contents in this writer will be encoded with the {@code application/x-www-form-urlencoded}
	 * MIME encoding.
	 * @param clientId the client identifier to use during the request
	 * @return the resolved client secret that was read from this client's
	 * {@linkplain #getClientCredentials() credentials} and used to carry out
	 * the client authentication; {@code null} if none.  Callers should
	 * destroy the array contents by zeroing out their values when finished
	 * with them.
	 * @throws MalformedURLException if an invalid endpoint is set in provider metadata
	 * @throws ProviderMetadataValidationException if an error occurs with provider metadata
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws JWValidationException if a JWT related validation fails
	 *
	 * @see JsonRequest#setAuthorization(Authorization)
	 */
	protected char[] setClientAuthentication(final JsonRequest<?, OAuth2ErrorException> tokenRequest,
			final FormUrlEncodedContentWriter tokenContent, final String clientId)
					throws MalformedURLException, ProviderMetadataValidationException, IOException,
								HttpException, JWValidationException {
		char[] clientSecret = null;
		// STRONGEST is resolved to BASIC in both branches below, so the final switch never sees
		// STRONGEST.
		ClientAuthType effectiveAuth = getClientAuthType();
		// Resolve if we need to:
		if (getClientCredentials() == null) {
			// We don't have a client secret source; can only use
			// client_id in parameters or perhaps nothing at all:
			switch (effectiveAuth) {
				// PRIVATE_KEY and JWT are rejected with IllegalStateException whether or not
				// credentials are configured.
				case PRIVATE_KEY:
				case JWT:
					throw new IllegalStateException("Client authentication type " + effectiveAuth + " + not supported");
				// Without credentials clientSecret stays null, so BASIC sends the client
				// identifier with an empty secret.
				case STRONGEST:
					// Do the best we can: set client id alone as basic authentication:
					effectiveAuth = ClientAuthType.BASIC;
					break;
				default:
					break;
			}
		} else {
			// We do have a secret to use:
			switch (effectiveAuth) {
				case PRIVATE_KEY:
				case JWT:
					throw new IllegalStateException("Client authentication type " + effectiveAuth + " + not supported");
				case STRONGEST:
					effectiveAuth = ClientAuthType.BASIC;
					// The secret array is the one returned by the credentials supplier; it is
					// handed back to the caller, which wipes it once the request ends.
					clientSecret = getClientCredentials().getClientSecret(clientId);
					break;
				default:
					clientSecret = getClientCredentials().getClientSecret(clientId);
					break;
			}
		}
		
		switch (effectiveAuth) {
			// PARAMETERS puts client_id, and client_secret when present, into the form body
			// instead of a header.
			case PARAMETERS:
				tokenContent.addValue("client_id", clientId);
				if (clientSecret != null)
					tokenContent.addValue("client_secret", clientSecret);
				break;
			// Every type other than PARAMETERS, including NONE if it reaches here, ends up as HTTP
			// Basic authorization.
			case BASIC:
			default:
				// Both parts pass through oauth2Encode, so with form encoding on the header
				// carries the encoded identifier and secret, not the raw values.
				tokenRequest.setAuthorization(HttpUtil.newBasicAuthorization(
						oauth2Encode(clientId),
						(clientSecret != null) ? oauth2Encode(clientSecret) : EMPTY_CLIENT_SECRET));
				break;
		}
		// The raw secret is returned, not the encoded copy, whatever the encoding setting.
		return clientSecret;
	}
	
	
	/**
	 * Encodes the specified string according to the signaled {@linkplain #isUseBasicFormEncoding() configuration}.
	 * 
	 * @param value the value to encode
	 * @return the encoded string
	 * 
	 * @see #oauth2Encode(char[])
	 */
	protected String oauth2Encode(final String value) {
		String result;
		// Null or empty values are returned unchanged, even with form encoding on.
		if (StringUtil.isDefined(value) && isUseBasicFormEncoding())
			result = FormQuery.encode(value).toString();
		else
			result = value;
		return result;
	}
	
	/**
	 * Encodes the specified array of characters according to the signaled {@linkplain #isUseBasicFormEncoding() configuration}.
	 * 
	 * @param value the array contents to encode
	 * @return the encoded array; may be {@code value} instance
	 * 
	 * @see #oauth2Encode(String)
	 */
	protected char[] oauth2Encode(char[] value) {
		// The same array is returned when the input is empty or encoding is off. Otherwise a new
		// array is returned and the input is left as it was.
		if (!ArrayUtil.isEmpty(value) && isUseBasicFormEncoding()) {
			final StringBuilder input = new StringBuilder();
			input.append(value);
			final CharSequence output = FormQuery.encode(input);
			// The output length can differ from the input length, since form encoding turns a
			// reserved character into a three-character escape. That is why the array is sized
			// from the output.
			value = new char[output.length()];
			for (int i = 0; i < output.length(); i++)
				value[i] = output.charAt(i);
			
		}
		return value;
	}
	
	
	/**
	 * Issues a request against an OAuth2 endpoint, setting the request contents
	 * and processing the result, authenticating the client according to this
	 * client's specified {@linkplain #getClientAuthType() authentication type}.
	 * @param endpointUri the endpoint URI to connect to
	 * @param requestContent the content to use in the request
	 * @param responseReader the response reader to use.  {@code null} if no response is expected
	 * @param clientId the client identifier to use; if {@linkplain StringUtil#isDefined(String) undefined}
	 * then the value provided to {@link #getDefaultClientId()} is used
	 * @param grantType the grant type whose additional parameters are included
	 * @param addlParameters any desired additional parameters to include; pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the result of the response
	 * 
	 * @param <T> the type of object retuned
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error occurs
	 */
	protected <T> T issueRequest(
			final String endpointUri,
			final FormUrlEncodedContentWriter requestContent,
			final ResponseReader<T> responseReader,
			final String clientId,
			final GrantType grantType,
			final HasAdditionalParameters addlParameters,
			final LogMessageBuilder log,
			final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		
		// The argument order differs between the two overloads: this one takes grant type before
		// the additional parameters, and the delegate takes them after. A null identification type
		// means AUTH.
		return issueRequest(endpointUri, requestContent, responseReader, clientId, addlParameters, null, grantType,
				log, indentLevel);
	}
	
	
	/**
	 * Issues a request against an OAuth2 endpoint, setting the request contents
	 * and processing the result.  The OAuth2-defined {@code client_id} and {@code client_secret}
	 * parameters are set according to the client identification type and this client's specified
	 * {@linkplain #getClientAuthType() authentication type}.
	 * @param endpointUri the endpoint URI to connect to
	 * @param requestContent the content to use in the request
	 * @param responseReader the response reader to use.  {@code null} if no response is expected
	 * @param clientId the client identifier to use; if {@linkplain StringUtil#isDefined(String) undefined}
	 * then the value provided to {@link #getDefaultClientId()} is used
	 * @param addlParameters any desired additional parameters to include; pass {@code null} for none
	 * @param clientIdType the type of client identification to include with the request; if {@code null},
	 * {@link ClientIdentificationType#AUTH} is implied
	 * @param grantType the grant type whose additional parameters are included
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the result of the response
	 * 
	 * @param <T> the type of object retuned
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error occurs
	 */
	protected <T> T issueRequest(
			final String endpointUri,
			final FormUrlEncodedContentWriter requestContent,
			final ResponseReader<T> responseReader,
			final String clientId,
			final HasAdditionalParameters addlParameters,
			final ClientIdentificationType clientIdType,
			final GrantType grantType,
			final LogMessageBuilder log,
			final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// A null identification type counts as AUTH, so callers passing null get full client
		// authentication.
		final ClientIdentificationType clientIdTypeEnum = (clientIdType != null) ? clientIdType : ClientIdentificationType.AUTH;
		
		// Mask sensitive members when the response content is logged verbosely:
		if (log.isLoggableVerbose() && responseReader instanceof ContentFormatterBase) {
			// Only done when verbose logging is on and the reader can take a formatter. Any
			// formatter already set on the reader is replaced, so access, refresh and ID token
			// values are masked in the logged response. A null reader, as used for revocation,
			// skips this.
			final JsonLoggingContentFormatter formatter = new JsonLoggingContentFormatter();
			formatter.setSensitiveMemberNames(DEFAULT_SENSITIVE_JSON_FIELDS);
			if (log.isDebugMode()) {
				formatter.setIndent(true);
				formatter.setWhitespace("  ");
			}
			
			((ContentFormatterBase) responseReader).setFormatter(formatter);
		}
		
		// Construct the request and process:
		final JsonRequest<T, OAuth2ErrorException> tokenRequest;
		try {
			// The request takes requestContent by reference, and values are added to it below,
			// after construction. Those values are still sent because issue() runs last.
			tokenRequest = new JsonRequest<T, OAuth2ErrorException>(
							HttpMethod.POST,
							endpointUri,
							responseReader,
							requestContent,
							OAuth2ErrorException.getFactory(),
							null,
							getSocketFactory(),
							getHostnameVerifier());
		} catch (final MalformedURLException x) {
			// A malformed endpoint is treated as a configuration error and surfaces as
			// IllegalStateException, not as the declared IOException.
			throw new IllegalStateException("Invalid endpoint URL: " + endpointUri, x);
		}
		tokenRequest.setLogMessageBuilder(log);
		tokenRequest.setLogIndentLevel(indentLevel);
		
		String effectiveClientId;
		// Null and empty client identifiers both fall back to the default, which may itself be
		// null.
		if (StringUtil.isDefined(clientId))
			effectiveClientId = clientId;
		else
			effectiveClientId = getDefaultClientId();
		
		char[] clientSecret = null;
		// The finally block wipes the secret even when issue() throws. A null secret, for example
		// from a public client or ID_ONLY, leaves nothing to wipe.
		try {
			// AUTH delegates to the configured auth type. ID_ONLY adds only client_id to the body.
			// NONE adds nothing that identifies the client.
			if (clientIdTypeEnum == ClientIdentificationType.AUTH) {
				// Include client credentials based on our client auth type (i.e. through the auth header or as parameters):
				try {
					// These two checked exceptions are not declared by this method, so they are
					// wrapped as IllegalStateException.
					clientSecret = setClientAuthentication(tokenRequest, requestContent, effectiveClientId);
				} catch (final ProviderMetadataValidationException x) {
					throw new IllegalStateException(x);
				} catch (JWValidationException e) {
					throw new IllegalStateException(e);
				}
			} else if (clientIdTypeEnum == ClientIdentificationType.ID_ONLY) {
				// Just add the client_id to the content as a normal parameter:
				requestContent.addValue("client_id", effectiveClientId);
			}
			
			// Combined additional parameters are written after client identification and after
			// anything the caller already put in requestContent. A null grant type, as used by
			// revocation and introspection, adds only the ALL parameters.
			for (final Entry<? extends String, ? extends String> addlAttr : getCombinedAdditionalAuthParams(grantType))
				requestContent.addValue(addlAttr.getKey(), addlAttr.getValue());
			
			// Per-call parameters go last, after the configured additional parameters.
			if (addlParameters != null)
				addlParameters.addParameters(requestContent);
			
			// Handle the request and return
			return tokenRequest.issue();
		} finally {
			// Wipe the client secret once the request is done:
			if (clientSecret != null)
				Arrays.fill(clientSecret, '\0');
		}
	}
	
	/**
	 * Issues a request against the token endpoint of the OAuth2 provider, setting the request contents
	 * and processing the result.  The OAuth2-defined {@code client_id} and {@code client_secret}
	 * parameters are set according to this client's specified
	 * {@linkplain #getClientAuthType() authentication type}.
	 * @param grantType the OAuth2 grant type to use
	 * @param clientId the client identifier to use
	 * @param responseObj the response object to read the response into
	 * @param addlParameters the additional parameters to include with the request
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the result of the response
	 * 
	 * @param <T> the type of object retuned
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error occurs
	 */
	protected <T extends TokenResponseBase> T tokenRequest(
			final String grantType, final String clientId, final T responseObj, final HasAdditionalParameters addlParameters, final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// A null identification type means AUTH, so client credentials are always sent by this
		// overload.
		return tokenRequest(grantType, clientId, responseObj, addlParameters, null, log, indentLevel);
	}
	
	/**
	 * Issues a request against the token endpoint of the OAuth2 provider, setting the request contents
	 * and processing the result.
	 * @param grantType the OAuth2 grant type to use
	 * @param clientId the client identifier to use
	 * @param responseObj the response object to read the response into
	 * @param addlParameters the additional parameters to include with the request
	 * @param clientIdType the type of client identification to include with the request
	 * (if {@code null}, {@link ClientIdentificationType#AUTH} is implied)
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the result of the response
	 * 
	 * @param <T> the type of object retuned
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error occurs
	 */
	protected <T extends TokenResponseBase> T tokenRequest(
			final String grantType, final String clientId, final T responseObj, final HasAdditionalParameters addlParameters,
			final ClientIdentificationType clientIdType, final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// grant_type is always the first form value, before client identification and any
		// additional parameters.
		final FormUrlEncodedContentWriter writer = new FormUrlEncodedContentWriter();
		writer.addValue("grant_type", grantType);
		
		String endpoint;
		// Metadata problems become IllegalStateException because this method declares neither
		// exception. MalformedURLException and other IOExceptions from the fetch still propagate.
		try {
			endpoint = getProviderMd().getTokenEndpoint();
		} catch (final HttpException x) {
			throw new IllegalStateException(x);
		} catch (final ProviderMetadataValidationException x) {
			throw new IllegalStateException(x);
		}
		
		try {
			// The grant type string is mapped back to a GrantType so that the additional
			// parameters configured for that grant are included.
			return issueRequest(
								endpoint,
								writer,
								new JsonContentReader<T>(responseObj),
								clientId,
								addlParameters,
								clientIdType,
								GrantType.fromParameterValue(grantType),
								log,
								indentLevel);
		} catch (final MalformedURLException x) {
			try {
				throw new IllegalStateException("Invalid token URL: " + getProviderMd().getTokenEndpoint(), x);
			} catch (final Throwable x2) {
				throw new IllegalStateException(x2);
			}
		}
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(final String refreshToken)
			throws IOException, HttpException, OAuth2ErrorException {
		
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = refreshAccessToken(refreshToken, log, 0);
		}
		return result;
	}

	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final LogMessageBuilder log,
			final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		return refreshAccessToken(refreshToken, null, null, null, log, indentLevel);
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param scope the scope of the access control request (Section 3.3 of RFC6749); pass
	 * {@code null} for none
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope)
			throws IOException, HttpException, OAuth2ErrorException {
		
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = refreshAccessToken(refreshToken, scope, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param scope the scope of the access control request (Section 3.3 of RFC6749)
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope,
			final LogMessageBuilder log,
			final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		
		return refreshAccessToken(refreshToken, scope, null, null, log, indentLevel);
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param clientId the client identifier to use; if {@linkplain StringUtil#isDefined(String) undefined}
	 * then the value provided to {@link #getDefaultClientId()} is used
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final String clientId)
			throws IOException, HttpException, OAuth2ErrorException {
		
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = refreshAccessToken(refreshToken, clientId, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param clientId the ID of the client requesting the new access token
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final String clientId,
			final LogMessageBuilder log,
			final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		return refreshAccessToken(refreshToken, null, clientId, null, log, indentLevel);
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param scope the scope of the access control request (Section 3.3 of RFC6749)
	 * @param clientId the ID of the client requesting the new access token
	 * @param addlParameters the optional additional parameters to include with the request;
	 * pass {@code null} for none
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope,
			final String clientId,
			final HasAdditionalParameters addlParameters)
			throws IOException, HttpException, OAuth2ErrorException {
		
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = refreshAccessToken(refreshToken, scope, clientId, addlParameters, log, 0);
		}
		return result;
		
	}
	
	
	/**
	 * Performs a refresh access token request and retrieves the response.
	 * 
	 * @param refreshToken a refresh token retrieved previously from an authorization
	 * server grant response; never {@code null}
	 * @param scope the scope of the access control request (Section 3.3 of RFC6749)
	 * @param clientId the ID of the client requesting the new access token
	 * @param addlParameters the optional additional parameters to include with the request;
	 * pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse refreshAccessToken(
			final String refreshToken,
			final Collection<? extends String> scope,
			final String clientId,
			final HasAdditionalParameters addlParameters,
			final LogMessageBuilder log,
			final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		// The anonymous parameters object writes refresh_token, then scope, then the caller's
		// parameters, in that order.
		return tokenRequest("refresh_token", 
							clientId,
							new AccessTokenResponse(),
							new HasAdditionalParameters() {
								@Override
								public void addParameters(
										FormUrlEncodedContentWriter contentWriter) {
									contentWriter.addSensitiveValue("refresh_token", refreshToken);
									// Scope is omitted when null or empty; otherwise the values
									// are joined with single spaces, e.g. ["openid","profile"]
									// becomes "openid profile".
									if (!CollectionUtil.isEmpty(scope))
										contentWriter.addValue("scope", StringUtil.toSingleString(scope, " "));
									
									if (addlParameters != null)
										addlParameters.addParameters(contentWriter);
								}
							}, 
							log, indentLevel);
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * 
	 * @return the non-{@code null} token response 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(final String authCode, final String redirectUri)
			throws IOException, HttpException, OAuth2ErrorException {
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = requestAccessToken(authCode, redirectUri, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @return the non-{@code null} token response 
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		return requestAccessToken(authCode, redirectUri, null, null, log, indentLevel);
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param codeParam the code verifier parameter that was provided in the authorization code grant
	 * request; pass {@code null} if no code verifier was used
	 * 
	 * @return the non-{@code null} token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(final String authCode, final String redirectUri, final CodeVerifierParameter codeParam)
			throws IOException, HttpException, OAuth2ErrorException {
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = requestAccessToken(authCode, redirectUri, codeParam, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param codeParam the code verifier parameter that was provided in the authorization code grant
	 * request; pass {@code null} if no code verifier was used.
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @return the non-{@code null} token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final CodeVerifierParameter codeParam,
			final LogMessageBuilder log,
			final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// The code verifier goes through the additional-parameters argument, so it is written
		// after code and redirect_uri.
		return requestAccessToken(authCode, redirectUri, null, codeParam, log, indentLevel);
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * 
	 * @return the non-{@code null} token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode, final String redirectUri, final String clientId)
					throws IOException, HttpException, OAuth2ErrorException {
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = requestAccessToken(authCode, redirectUri, clientId, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @return the non-{@code null} token response 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode,
			final String redirectUri,
			final String clientId,
			final LogMessageBuilder log,
			final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		return requestAccessToken(authCode, redirectUri, clientId, null, log, indentLevel);
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * 
	 * @return the non-{@code null} token response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode, final String redirectUri, final String clientId, final HasAdditionalParameters addlParams)
					throws IOException, HttpException, OAuth2ErrorException {
		AccessTokenResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = requestAccessToken(authCode, redirectUri, clientId, addlParams, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Performs an authorization code grant to obtain and return the access token.
	 * 
	 * @param authCode the authorization code to exchange for an access token
	 * @param redirectUri the redirect URI that was provided in the original
	 * authorization request; if not {@linkplain StringUtil#isDefined(String) defined}
	 * it is not included in the request
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @return the non-{@code null} token response 
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public AccessTokenResponse requestAccessToken(
			final String authCode, final String redirectUri, final String clientId,
			final HasAdditionalParameters addlParams,
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// The authorization code is added as a sensitive value, and redirect_uri is sent only when
		// defined. The caller's parameters are written after both.
		return tokenRequest("authorization_code", 
				clientId,
				new AccessTokenResponse(),
				new HasAdditionalParameters() {
					@Override
					public void addParameters(FormUrlEncodedContentWriter contentWriter) {
						
						contentWriter.addSensitiveValue("code", authCode);
						if (StringUtil.isDefined(redirectUri))
							contentWriter.addValue("redirect_uri", redirectUri);
						
						if (addlParams != null)
							addlParams.addParameters(contentWriter);
						
					}
				}, 
				log, indentLevel);
	}
	
	
	/**
	 * Requests an access token using the authorization server's resource owner credentials
	 * grant endpoint.
	 * 
	 * @param username the resource owner's principal name
	 * @param password the resource owner's credentials
	 * @return the non-{@code null} provider response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(final String username, final String password)
			throws IOException, HttpException, OAuth2ErrorException {
		ResourceOwnerCredentialsResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = resourceOwnerCredentialsGrant(username, password, log, 0);
		}
		return result;
	}

	
	/**
	 * Requests an access token using the authorization server's resource owner credentials
	 * grant endpoint.
	 * 
	 * @param username the resource owner's principal name
	 * @param password the resource owner's credentials
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} provider response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username, final String password,
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		return resourceOwnerCredentialsGrant(username, password, null, log, indentLevel);
	}
	
	
	/**
	 * Requests an access token using the authorization server's resource owner credentials
	 * grant endpoint.
	 * 
	 * @param username the resource owner's principal name
	 * @param password the resource owner's credentials
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @return the non-{@code null} provider response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username, final String password, final String clientId)
					throws IOException, HttpException, OAuth2ErrorException {
		ResourceOwnerCredentialsResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = resourceOwnerCredentialsGrant(username, password, clientId, log, 0);
		}
		return result;
		
	}
	
	
	/**
	 * Requests an access token using the authorization server's resource owner credentials
	 * grant endpoint.
	 * 
	 * @param username the resource owner's principal name
	 * @param password the resource owner's credentials
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} provider response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username, final String password, final String clientId,
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		return resourceOwnerCredentialsGrant(username, password, clientId, null, log, indentLevel);
	}
	
	
	/**
	 * Requests an access token using the authorization server's resource owner credentials
	 * grant endpoint.
	 * 
	 * @param username the resource owner's principal name
	 * @param password the resource owner's credentials
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @return the non-{@code null} provider response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username, final String password, final String clientId, final HasAdditionalParameters addlParams)
					throws IOException, HttpException, OAuth2ErrorException {
		ResourceOwnerCredentialsResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = resourceOwnerCredentialsGrant(username, password, clientId, addlParams, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Requests an access token using the authorization server's resource owner credentials
	 * grant endpoint.
	 * 
	 * @param username the resource owner's principal name
	 * @param password the resource owner's credentials
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} provider response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ResourceOwnerCredentialsResponse resourceOwnerCredentialsGrant(
			final String username, final String password,
			final String clientId, final HasAdditionalParameters addlParams,
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// The password is added as a sensitive value. The username is added as a plain value.
		return tokenRequest("password", 
				clientId,
				new ResourceOwnerCredentialsResponse(),
				new HasAdditionalParameters() {
					@Override
					public void addParameters(FormUrlEncodedContentWriter contentWriter) {
						contentWriter.addValue("username", username);
						contentWriter.addSensitiveValue("password", password);
						if (addlParams != null)
							addlParams.addParameters(contentWriter);
					}
				}, 
				log, indentLevel);
	}
	
	
	/**
	 * Requests an access token using the authorization server's client credentials
	 * grant endpoint.
	 * @return the non-{@code null} client credentials response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ClientCredentialsResponse clientCredentialsGrant()
			throws IOException, HttpException, OAuth2ErrorException {
		ClientCredentialsResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = clientCredentialsGrant(log, 0);
		}
		return result;
	}
	
	
	/**
	 * Requests an access token using the authorization server's client credentials
	 * grant endpoint.
	 * 
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} client credentials response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ClientCredentialsResponse clientCredentialsGrant(
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		return clientCredentialsGrant(null, log, indentLevel);
	}
	
	
	/**
	 * Requests an access token using the authorization server's client credentials
	 * grant endpoint.
	 * 
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @return the non-{@code null} client credentials response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ClientCredentialsResponse clientCredentialsGrant(final String clientId)
			throws IOException, HttpException, OAuth2ErrorException {
		ClientCredentialsResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = clientCredentialsGrant(clientId, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Requests an access token using the authorization server's client credentials
	 * grant endpoint.
	 * 
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} client credentials response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ClientCredentialsResponse clientCredentialsGrant(final String clientId, final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		return clientCredentialsGrant(clientId, null, log, indentLevel);
	}
	
	
	/**
	 * Requests an access token using the authorization server's client credentials
	 * grant endpoint.
	 * 
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @return the non-{@code null} client credentials response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ClientCredentialsResponse clientCredentialsGrant(final String clientId, final HasAdditionalParameters addlParams)
			throws IOException, HttpException, OAuth2ErrorException {
		ClientCredentialsResponse result;
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			result = clientCredentialsGrant(clientId, addlParams, log, 0);
		}
		return result;
	}
	
	
	/**
	 * Requests an access token using the authorization server's client credentials
	 * grant endpoint.
	 * 
	 * @param clientId the client identifier to use; if not {@linkplain StringUtil#isDefined(String) defined}
	 * then the default client identifier is used
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} client credentials response
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status is received
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public ClientCredentialsResponse clientCredentialsGrant(
			final String clientId, final HasAdditionalParameters addlParams,
			final LogMessageBuilder log, final int indentLevel)
					throws IOException, HttpException, OAuth2ErrorException {
		// No grant-specific body values are added here; the caller's parameters are passed
		// straight through.
		return tokenRequest("client_credentials",
				clientId,
				new ClientCredentialsResponse(),
				addlParams,
				log, indentLevel);
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 *
	 * @param token the token to revoke; never {@code null} or empty
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token) throws OAuth2ErrorException, IOException, HttpException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			revokeToken(token, log, 0);
		}
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token, final LogMessageBuilder log, final int indentLevel) throws OAuth2ErrorException, IOException, HttpException {
		revokeToken(token, null, null, null, log, indentLevel);
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param tokenTypeHint the optional type of token being revoked; if not
	 * {@linkplain StringUtil#isDefined(String) defined}, it is not included in the request
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token, final String tokenTypeHint) throws OAuth2ErrorException, IOException, HttpException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			revokeToken(token, tokenTypeHint, log, 0);
		}
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param tokenTypeHint the optional type of token being revoked; if not
	 * {@linkplain StringUtil#isDefined(String) defined}, it is not included in the request
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token, final String tokenTypeHint, final LogMessageBuilder log, final int indentLevel)
			throws OAuth2ErrorException, IOException, HttpException {
		revokeToken(token, tokenTypeHint, null, null, log, indentLevel);
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.  The client authentication type used to
	 * identify this client with the authorization server is configured by
	 * {@link #getClientAuthType()}
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param tokenTypeHint the optional type of token being revoked; if not
	 * {@linkplain StringUtil#isDefined(String) defined}, it is not included in the request
	 * @param clientId the client identifier to use
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token, final String tokenTypeHint, final String clientId)
			throws OAuth2ErrorException, IOException, HttpException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			revokeToken(token, tokenTypeHint, clientId, log, 0);
		}
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param tokenTypeHint the optional type of token being revoked; if not
	 * {@linkplain StringUtil#isDefined(String) defined}, it is not included in the request
	 * @param clientId the client identifier to use
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token, final String tokenTypeHint, final String clientId, final LogMessageBuilder log, final int indentLevel)
			throws OAuth2ErrorException, IOException, HttpException {
		revokeToken(token, tokenTypeHint, clientId, null, log, indentLevel);
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param tokenTypeHint the optional type of token being revoked; if not
	 * {@linkplain StringUtil#isDefined(String) defined}, it is not included in the request
	 * @param clientId the client identifier to use
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public void revokeToken(final String token, final String tokenTypeHint, final String clientId, final HasAdditionalParameters addlParams)
			throws OAuth2ErrorException, IOException, HttpException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			revokeToken(token, tokenTypeHint, clientId, addlParams, log, 0);
		}
	}
	
	
	/**
	 * Calls the token revocation endpoint for the connected OAuth2 provider
	 * to revoke the specified token.
	 * 
	 * @param token the token to revoke; never {@code null} or empty
	 * @param tokenTypeHint the optional type of token being revoked; if not
	 * {@linkplain StringUtil#isDefined(String) defined}, it is not included in the request
	 * @param clientId the client identifier to use
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * 
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 */
	public void revokeToken(final String token, final String tokenTypeHint, final String clientId, final HasAdditionalParameters addlParams,
			final LogMessageBuilder log, final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		// token is written first; token_type_hint is added only when defined.
		final FormUrlEncodedContentWriter writer = new FormUrlEncodedContentWriter();
		writer.addSensitiveValue("token", token);
		if (StringUtil.isDefined(tokenTypeHint))
			writer.addValue("token_type_hint", tokenTypeHint);
		
		String endpoint;
		// Metadata problems become IllegalStateException, as in tokenRequest.
		try {
			endpoint = getProviderMd().getRevocationEndpoint();
		} catch (final HttpException x) {
			throw new IllegalStateException(x);
		} catch (final ProviderMetadataValidationException x) {
			throw new IllegalStateException(x);
		}
		
		try {
			// A null reader means the response body is not parsed. The null grant type means only
			// the ALL additional parameters are sent, and the null identification type means full
			// client authentication.
			issueRequest(endpoint, writer, null, clientId, null, addlParams, log, indentLevel);
		} catch (final MalformedURLException x) {
			try {
				throw new IllegalStateException("Invalid revocation URL: " + getProviderMd().getRevocationEndpoint(), x);
			} catch (final Throwable x2) {
				throw new IllegalStateException(x2);
			}
		}
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified access token.
	 * 
	 * @param accessToken the access token to look up
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String accessToken)
			throws IOException, HttpException, OAuth2ErrorException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			return introspectToken(accessToken, log, 0);
		}
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified access token.
	 * 
	 * @param accessToken the access token to look up
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String accessToken, final LogMessageBuilder log, final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		return introspectToken(accessToken, null, null, null, log, indentLevel);
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified token.
	 * 
	 * @param token the token to look up
	 * @param tokenTypeHint the optional type of token to look up
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String token, final String tokenTypeHint)
			throws IOException, HttpException, OAuth2ErrorException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			return introspectToken(token, tokenTypeHint, log, 0);
		}
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified token.
	 * 
	 * @param token the token to look up
	 * @param tokenTypeHint the optional type of token to look up
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String token, final String tokenTypeHint, final LogMessageBuilder log, final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		return introspectToken(token, tokenTypeHint, null, null, log, indentLevel);
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified token.
	 * 
	 * @param token the token to look up
	 * @param tokenTypeHint the optional type of token to look up
	 * @param clientId the client identifier of the requesting service
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String token, final String tokenTypeHint, final String clientId)
			throws IOException, HttpException, OAuth2ErrorException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			return introspectToken(token, tokenTypeHint, clientId, log, 0);
		}
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified token.
	 * 
	 * @param token the token to look up
	 * @param tokenTypeHint the optional type of token to look up
	 * @param clientId the client identifier of the requesting service
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String token, final String tokenTypeHint, final String clientId,
			final LogMessageBuilder log, final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		return introspectToken(token, tokenTypeHint, clientId, null, log, indentLevel);
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified token.
	 * 
	 * @param token the token to look up
	 * @param tokenTypeHint the optional type of token to look up
	 * @param clientId the client identifier of the requesting service
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String token, final String tokenTypeHint, final String clientId, final HasAdditionalParameters addlParams)
			throws IOException, HttpException, OAuth2ErrorException {
		try (final LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogger())) {
			return introspectToken(token, tokenTypeHint, clientId, addlParams, log, 0);
		}
	}
	
	
	/**
	 * Calls the token introspection endpoint of the authorization server to learn additional attributes about
	 * the format and status of the specified token.
	 * 
	 * @param token the token to look up
	 * @param tokenTypeHint the optional type of token to look up
	 * @param clientId the client identifier of the requesting service
	 * @param addlParams additional request parameters to send; pass {@code null} for none
	 * @param log the logger to use while performing the request
	 * @param indentLevel the indent level to use with logging operation;
	 * pass zero for none
	 * @return the non-{@code null} introspection claims
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws OAuth2ErrorException if an OAuth2 error is received
	 */
	public IntrospectionClaims introspectToken(final String token, final String tokenTypeHint, final String clientId,
			final HasAdditionalParameters addlParams, final LogMessageBuilder log, final int indentLevel)
			throws IOException, HttpException, OAuth2ErrorException {
		// Same request shape as revocation: token, an optional hint, then client authentication
		// and the ALL additional parameters.
		final FormUrlEncodedContentWriter writer = new FormUrlEncodedContentWriter();
		writer.addSensitiveValue("token", token);
		if (StringUtil.isDefined(tokenTypeHint))
			writer.addValue("token_type_hint", tokenTypeHint);
		
			String endpoint;
		try {
			endpoint = getProviderMd().getIntrospectionEndpoint();
		} catch (final HttpException x) {
			throw new IllegalStateException(x);
		} catch (final ProviderMetadataValidationException x) {
			throw new IllegalStateException(x);
		}
	
		try {
			// A fresh claims object is created for each call, so results of separate calls never
			// share state.
			return issueRequest(endpoint, writer, new JsonContentReader<IntrospectionClaims>(IntrospectionClaimsFactory.getInstance().newInstance()), clientId, null, addlParams, log, indentLevel);
		} catch (final MalformedURLException x) {
			try {
				throw new IllegalStateException("Invalid revocation URL: " + getProviderMd().getRevocationEndpoint(), x);
			} catch (final Throwable x2) {
				throw new IllegalStateException(x2);
			}
		}
	}
	
	
	/**
	 * Attempts to derive the format of the specified access token using this client's currently
	 * available information and the default client identifier provided to {@link #getDefaultClientId()}
	 * (if defined).
	 * 
	 * @param accessToken the token string value to inspect
	 * @return the derived token format; {@link TokenFormat#OPAQUE OPAQUE} if it cannot be recognized
	 * as a signed or encrypted token
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws ProviderMetadataValidationException if an error with the provider metadata occurs
	 */
	public TokenFormat getTokenFormat(final String accessToken)
			throws ProviderMetadataValidationException, IOException, HttpException {
		// The default client identifier, when defined, is the only candidate key id tried for
		// "dir" tokens that carry no kid.
		if (StringUtil.isDefined(getDefaultClientId()))
			return getTokenFormat(accessToken, Collections.singleton(getDefaultClientId()));
		else
			return getTokenFormat(accessToken, null);
	}
	
	
	/**
	 * Attempts to derive the format of the specified access token using this client's currently
	 * available information and the provided collection of client identifiers.
	 * 
	 * @param accessToken the token string value to inspect
	 * @param clientIds the collection of client identifiers to try when checking for symmetric keys; may be {@code null} or empty
	 * @return the derived token format; {@link TokenFormat#OPAQUE OPAQUE} if it cannot be recognized
	 * as a signed or encrypted token
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws HttpException if a non-success HTTP status code is encountered
	 * @throws ProviderMetadataValidationException if an error with the provider metadata occurs
	 */
	public TokenFormat getTokenFormat(final String accessToken, final Collection<? extends String> clientIds)
			throws ProviderMetadataValidationException, IOException, HttpException {
		TokenFormat result;
		// Null or empty input is OPAQUE without any metadata or key lookup.
		if (StringUtil.isDefined(accessToken)) {
			// The JWS test runs first. A value that looks like a compact JWS is never checked as a
			// JWE, even when no key is found for it.
			if (GenericJWSFactory.getInstance().isLikelyCompactSerialization(accessToken)) {
				// parts[0] is the header segment of the compact serialization; only the header is
				// parsed, and the payload is neither read nor verified.
				final String[] parts = accessToken.split("\\.");
				try {
					final JWSHeader header = GenericJWSFactory.getInstance().getHeaderFactory().newInstance(parts[0]);
					final String sigAlg = header.getAlgorithm();
					// SIGNED only means that a matching verification key exists. The signature
					// itself is not checked here.
					if (JWA.isSignatureAlgorithm(sigAlg)) {
						PublicKey key = null;
						// Key lookup uses only the first identifier present, in the order kid,
						// SHA-1 thumbprint, SHA-256 thumbprint, then the first certificate of the
						// chain. Later identifiers are not tried if an earlier one is present but
						// matches no key.
						if (StringUtil.isDefined(header.getKeyId()))
							key = getProviderKeys().getKeySelector().getPublicKey(sigAlg, header.getKeyId());
						else if (header.getX509SHA1Thumbprint() != null)
							key = getProviderKeys().getKeySelector().getPublicKey(sigAlg, header.getX509SHA1Thumbprint());
						else if (header.getX509SHA256Thumbprint() != null)
							key = getProviderKeys().getKeySelector().getPublicKey(sigAlg, header.getX509SHA256Thumbprint());
						else if (header.getX509CertChain() != null)
							key = getProviderKeys().getKeySelector().getPublicKey(sigAlg, CollectionUtil.getFirst(header.getX509CertChain()));
						
						if (key != null)
							return TokenFormat.SIGNED;
					} else if (JWA.isMacAlgorithm(sigAlg)) {
						// MAC-signed tokens count as SIGNED only with a kid that resolves to a
						// symmetric key. Without a kid they fall through to OPAQUE.
						if (StringUtil.isDefined(header.getKeyId()) && getProviderKeys().getKeySelector().getSymmetricKey(sigAlg, header.getKeyId()) != null)
							return TokenFormat.SIGNED;
					}
				} catch (final JWValidationException x) {
					// Not a usable token; treat as opaque
				} catch (JSONParseException x) {
					// Not a usable token; treat as opaque
				}
			} else if (GenericJWEFactory.getInstance().isLikelyCompactSerialization(accessToken)) {
				final String[] parts = accessToken.split("\\.");
				try {
					final JWEHeader header = GenericJWEFactory.getInstance().getHeaderFactory().newInstance(parts[0]);
					final String encAlg = header.getAlgorithm();
					// For "dir" the key is looked up by the content encryption algorithm, not by
					// alg, using the kid or else each client identifier as the key id, stopping at
					// the first match.
					if ("dir".equals(encAlg)) {
						SecretKey key = null;
						if (StringUtil.isDefined(header.getKeyId()))
							key = getEncKeySelector().getSymmetricKey(header.getEncryptionAlgorithm(), header.getKeyId());
						else if (!CollectionUtil.isEmpty(clientIds)) {
							// Try each client identifier until a key is found:
							final Iterator<? extends String> iter = clientIds.iterator();
							while (key == null && iter.hasNext())
								key = getEncKeySelector().getSymmetricKey(header.getEncryptionAlgorithm(), iter.next());
						}
						if (key != null)
							return TokenFormat.ENCRYPTED_SYMMETRIC;
						
					} else if (!JWA.isAsymmetricKeyAlgorithm(encAlg)) {
						// For symmetric key-management algorithms the lookup uses alg and the kid,
						// which may be null here.
						final SecretKey key = getEncKeySelector().getSymmetricKey(encAlg, header.getKeyId());
						if (key != null)
							return TokenFormat.ENCRYPTED_SYMMETRIC;
						
					} else {
						PrivateKey key = null;
						// Private key lookup follows the same identifier order as the signature
						// case above.
						if (StringUtil.isDefined(header.getKeyId()))
							key = getEncKeySelector().getPrivateKey(encAlg, header.getKeyId());
						else if (header.getX509SHA1Thumbprint() != null)
							key = getEncKeySelector().getPrivateKey(encAlg, header.getX509SHA1Thumbprint());
						else if (header.getX509SHA256Thumbprint() != null)
							key = getEncKeySelector().getPrivateKey(encAlg, header.getX509SHA256Thumbprint());
						else if (header.getX509CertChain() != null)
							key = getEncKeySelector().getPrivateKey(encAlg, CollectionUtil.getFirst(header.getX509CertChain()));
	
						if (key != null)
							return TokenFormat.ENCRYPTED_ASYMMETIC;
					}
				} catch (final JWValidationException x) {
					// Not a usable token; treat as opaque
				} catch (JSONParseException x) {
					// Not a usable token; treat as opaque
				}
			}
			// Assume token is opaque:
			result = TokenFormat.OPAQUE;
		} else {
			// Header parse failures and validation errors end up here too, via the empty catch
			// blocks. I/O, HTTP and metadata errors from key retrieval propagate to the caller
			// instead.
			result = TokenFormat.OPAQUE;
		}
		
		return result;
	}
}
