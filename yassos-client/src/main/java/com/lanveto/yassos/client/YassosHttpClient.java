/*
 * Wraps a REST storage service under api/v1 in blocking calls made through one OkHttpClient:
 * account, container and object operations, plus info and health probes. Each public operation
 * checks its arguments with Assert and builds the URL from the base url. Unless skipHeader() is
 * true, it adds the auth provider's header, then runs the call synchronously and passes the
 * response to assertSuccessfulResponse, which turns a status outside 200–299 into a
 * ClientException carrying an ErrorCode. JSON replies are read into response types by the shared
 * ObjectMapper, object operations return the reply headers, and a download streams the body into a
 * file. Transport and JSON IOExceptions are wrapped in ClientException, and close() cancels calls
 * still in flight.
 */
package com.lanveto.yassos.client;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.databind.ObjectMapper;
import com.lanveto.relocation.yassos.okhttp3.Call;
import com.lanveto.relocation.yassos.okhttp3.Headers;
import com.lanveto.relocation.yassos.okhttp3.HttpUrl;
import com.lanveto.relocation.yassos.okhttp3.MediaType;
import com.lanveto.relocation.yassos.okhttp3.MultipartBody;
import com.lanveto.relocation.yassos.okhttp3.OkHttpClient;
import com.lanveto.relocation.yassos.okhttp3.Request;
import com.lanveto.relocation.yassos.okhttp3.RequestBody;
import com.lanveto.relocation.yassos.okhttp3.Response;
import com.lanveto.relocation.yassos.okio.BufferedSink;
import com.lanveto.relocation.yassos.okio.Okio;
import com.lanveto.relocation.yassos.org.apache.commons.io.FileUtils;
import com.lanveto.relocation.yassos.org.apache.commons.lang3.StringUtils;
import com.lanveto.yassos.client.error.ClientException;
import com.lanveto.yassos.client.error.ErrorCode;
import com.lanveto.yassos.client.request.ContainerContentsOrderBy;
import com.lanveto.yassos.client.request.ContainerContentsOrderDirection;
import com.lanveto.yassos.client.request.CreateAccountRequest;
import com.lanveto.yassos.client.request.CreateContainerRequest;
import com.lanveto.yassos.client.response.AccountResponse;
import com.lanveto.yassos.client.response.AccountsResponse;
import com.lanveto.yassos.client.response.ContainerContentsResponse;
import com.lanveto.yassos.client.response.ContainerResponse;
import com.lanveto.yassos.client.response.ContainersResponse;
import com.lanveto.yassos.client.response.HealthResponse;
import com.lanveto.yassos.client.response.InfoResponse;
import com.lanveto.yassos.client.util.Assert;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementing AutoCloseable lets a try-with-resources block reach close(), which cancels any
 * calls still pending on this instance's client.
 */
public class YassosHttpClient implements AutoCloseable {
   /**
    * Header names used on requests; the maps returned by the object methods come from
    * Headers.toMultimap, which lowercases names, so a caller reading them must look up "etag" or
    * "x-object-version" rather than these spellings.
    */
   public static final String HEADER_ETAG = "Etag";
   public static final String HEADER_X_OBJECT_VERSION = "X-Object-Version";
   /**
    * Each metadata entry key k is sent as the header "X-Object-Meta-" + k, e.g. key "owner"
    * becomes X-Object-Meta-owner.
    */
   public static final String HEADER_X_OBJECT_META_PREFIX = "X-Object-Meta-";
   public static final String HEADER_X_OBJECT_DELETE_AT = "X-Object-Delete-At";
   public static final String HEADER_X_OBJECT_DELETE_AFTER = "X-Object-Delete-After";
   public static final String HEADER_CONTENT_TYPE = "Content-Type";
   public static final String HEADER_CONTENT_TYPE_APPLICATION_JSON_VALUE = "application/json";

   private static final String ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL = "'authProvider' cannot be null";
   private static final String ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK = "'accountName' cannot be blank";
   private static final String ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK = "'containerName' cannot be blank";
   private static final String ASSERT_OBJECT_NAME_CANNOT_BE_BLANK = "'objectName' cannot be blank";
   private static final String ASSERT_SOURCE_CANNOT_BE_NULL = "'source' cannot be null";
   private static final String ASSERT_ERROR_CODE_CANNOT_BE_GREATER_THAN_299 = "'errorCode' cannot be greater than 299";
   /**
    * Both reason templates insert the IOException's message through %s; a null message prints as
    * "null".
    */
   private static final String ERROR_REASON_FILE_CREATION = "Dummy file creation failed. Reason: %s";
   private static final String ERROR_REASON_IO = "I/O exception: Reason: %s";
   private static final String API_VERSION_PREFIX = "api/v1";
   private static final String QUERY_PARAM_PREFIX = "prefix";
   private static final String QUERY_PARAM_ORDER_BY = "orderBy";
   private static final String QUERY_PARAM_ORDER_DIRECTION = "orderDirection";
   private static final String QUERY_PARAM_LATEST = "latest";
   /**
    * The JSON type labels the bodies of account and container creation; octet-stream labels the
    * file part of an upload.
    */
   private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
   private static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
   /**
    * Form field name under which an upload's file part is sent.
    */
   private static final String FORM_FILE_KEY = "file";
   /**
    * Stored without validation; it is only parsed when an endpoint is built, so a malformed value
    * shows up on the first call, not in the constructor.
    */
   private final String url;
   /**
    * Timeouts in whole seconds, used only to configure client when the instance is built.
    */
   private final int connectTimeout;
   private final int readTimeout;
   private final int writeTimeout;
   /**
    * One OkHttpClient per instance, shared by every call so connections can be pooled; close()
    * reaches its dispatcher to cancel work.
    */
   private final OkHttpClient client;
   /**
    * Shared by all JSON reads and writes; Jackson's ObjectMapper may be used from several threads
    * once configured, and it is never reconfigured here.
    */
   private final ObjectMapper objectMapper = new ObjectMapper();

   /**
    * Builds a client with all three timeouts at 0, which OkHttp treats as no timeout, so a stalled
    * server blocks the calling thread indefinitely.
    */
   public YassosHttpClient(String url) {
      this.url = url;
      this.connectTimeout = 0;
      this.readTimeout = 0;
      this.writeTimeout = 0;
      this.client = new OkHttpClient.Builder()
         .writeTimeout(this.writeTimeout, TimeUnit.SECONDS)
         .readTimeout(this.readTimeout, TimeUnit.SECONDS)
         .connectTimeout(this.connectTimeout, TimeUnit.SECONDS)
         .build();
   }

   /**
    * Timeouts are whole seconds and 0 disables one; e.g. (url, 5, 30, 30) gives up on a connect
    * after 5 s and on a read or write stalled for 30 s, raising an IOException that the methods
    * wrap in ClientException. Negative values make the OkHttp builder throw
    * IllegalArgumentException.
    */
   public YassosHttpClient(final String url, final int connectTimeout, final int readTimeout, final int writeTimeout) {
      this.url = url;
      this.connectTimeout = connectTimeout;
      this.readTimeout = readTimeout;
      this.writeTimeout = writeTimeout;
      this.client = new OkHttpClient.Builder()
         .writeTimeout(this.writeTimeout, TimeUnit.SECONDS)
         .readTimeout(this.readTimeout, TimeUnit.SECONDS)
         .connectTimeout(this.connectTimeout, TimeUnit.SECONDS)
         .build();
   }

   /**
    *
    * <p>This endpoint supports the HTTP GET method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param target the file that the object content will be written into.
    * @param objectName
    * @param version
    * @return response headers
    * @throws ClientException
    */
   public Map<String, List<String>> objectDownload(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider,
                                                   final File target, final String objectName,
                                                   final Integer version) throws ClientException {
      // All checks run before any I/O, so a blank name or a null provider or target fails without
      // touching the file or the network.
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      Assert.notNull(target, ASSERT_SOURCE_CANNOT_BE_NULL);
      Assert.hasText(objectName, ASSERT_OBJECT_NAME_CANNOT_BE_BLANK);
      // Each part of objectName between '/' is percent-encoded as a path segment, so '?', '#' and
      // '%' stay in the name, while a '/' yields extra path segments: "a/b" becomes .../container/a/b.
      final String endpoint = HttpUrl.parse(String.format("%s/%s/%s/%s", this.url, API_VERSION_PREFIX, accountName, containerName)).newBuilder().addPathSegments(objectName).build().toString();
      // Headers.Builder.set replaces any value already under that name, ignoring case, so each
      // header appears once; a provider with skipHeader() true sends the request without
      // credentials.
      final Headers.Builder headerBuilder = new Headers.Builder();
      if(!authProvider.skipHeader()) {
         headerBuilder.set(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      // A null version sends no X-Object-Version header; version 3 is sent as the string "3".
      if(version!=null) {
         headerBuilder.set(HEADER_X_OBJECT_VERSION, String.valueOf(version));
      }

      // touch creates the file and any missing parent directories, or updates the timestamp of an
      // existing one, so a bad target path fails here with ClientException before any request is
      // made.
      try {
         FileUtils.touch(target);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_FILE_CREATION, e.getMessage()), e);
      }

      final Request request = new Request.Builder().headers(headerBuilder.build())
         .url(endpoint)
         .get()
         .build();
      final Call call = this.client.newCall(request);
      // Both resources open before the status check: Okio.sink opens the file through a
      // FileOutputStream, which truncates it, so on an error status the target is left empty
      // rather than keeping old content. They close in reverse order, first the sink and then the
      // response.
      try (Response response = call.execute();
           BufferedSink sink = Okio.buffer(Okio.sink(target));){
         // Throws before any body byte is copied when the status is outside 200–299.
         this.assertSuccessfulResponse(response);
         // Copies the body into the file through the sink's buffer instead of loading it into
         // memory, so memory use does not grow with object size.
         sink.writeAll(response.body().source());
         // Closing here flushes the last buffered bytes before the headers are returned; the later
         // automatic close finds the sink already closed and does nothing.
         sink.close();
         return response.headers().toMultimap();
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }

   }

   /**
    *
    * <p>This endpoint supports the HTTP GET method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param target the file that the object content will be written into.
    * @param objectName
    * @return response headers
    * @throws ClientException
    */
   public Map<String, List<String>> objectDownload(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider,
                                                   final File target, final String objectName) throws ClientException {
      // Delegates with a null version, so no X-Object-Version header is sent.
      return this.objectDownload(accountName, containerName, authProvider, target, objectName, null);
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param source
    * @param objectName
    * @param etag
    * @param objectMetaData
    * @return response headers
    */
   public Map<String, List<String>> objectUpload(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider,
                                                 final File source, final String objectName,
                                                 final String etag, final Long deleteAfter, final Long deleteAt,
                                                 final Map<String, String> objectMetaData) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      Assert.notNull(source, ASSERT_SOURCE_CANNOT_BE_NULL);
      Assert.hasText(objectName, ASSERT_OBJECT_NAME_CANNOT_BE_BLANK);
      // The body is a single multipart/form-data part named "file" that carries the file name and
      // its bytes as octet-stream. The file is read only when the request is written, so it must
      // still exist and be readable at execute time; a read failure surfaces as the wrapped
      // IOException below.
      final RequestBody requestBody = new MultipartBody.Builder()
         .setType(MultipartBody.FORM)
         .addFormDataPart(FORM_FILE_KEY, source.getName(),
            RequestBody.create(MEDIA_TYPE_OCTET_STREAM, source))
         .build();
      // Unlike objectName, accountName and containerName are placed into the string before
      // parsing, so a '/' in them adds path segments and a '?' or '#' starts a query or fragment.
      // HttpUrl.parse returns null for a string that is not an http or https URL, and newBuilder
      // then throws NullPointerException instead of ClientException.
      final String endpoint = HttpUrl.parse(String.format("%s/%s/%s/%s", this.url, API_VERSION_PREFIX, accountName, containerName)).newBuilder().addPathSegments(objectName).build().toString();
      final Headers.Builder headerBuilder = new Headers.Builder();
      if(!authProvider.skipHeader()) {
         headerBuilder.set(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      // Each metadata entry becomes its own header; because set replaces values regardless of
      // case, keys that differ only in letter case end up as one header holding the value seen
      // last in the map's iteration order.
      if(objectMetaData!=null) {
         objectMetaData.forEach((k, v) -> headerBuilder.set(String.format("%s%s",  HEADER_X_OBJECT_META_PREFIX, k), v));
      }
      // A null or blank etag is dropped; a non-blank one is sent exactly as given.
      if(StringUtils.isNotBlank(etag)) {
         headerBuilder.set(HEADER_ETAG, etag);
      }
      // deleteAt and deleteAfter are independent, so both, one or neither may be sent, each as the
      // decimal form of the Long; e.g. 3600 becomes "3600".
      if(deleteAt!=null) {
         headerBuilder.set(HEADER_X_OBJECT_DELETE_AT, String.valueOf(deleteAt));
      }
      if(deleteAfter!=null) {
         headerBuilder.set(HEADER_X_OBJECT_DELETE_AFTER, String.valueOf(deleteAfter));
      }

      final Request request = new Request.Builder().headers(headerBuilder.build())
         .url(endpoint)
         .put(requestBody)
         .build();
      final Call call = this.client.newCall(request);
      // Upload returns only the reply headers; any reply body is discarded when the response
      // closes.
      try (Response response = call.execute()){
         this.assertSuccessfulResponse(response);
         return response.headers().toMultimap();
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @return {@link AccountResponse}
    */
   public AccountResponse interactiveAuth(final YassosInteractiveAuthProvider authProvider) throws ClientException {
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // Calls api/v1/auth with nothing but the provider's header, and returns the JSON reply as an
      // AccountResponse.
      final String endpoint =
         String.format("%s/%s/auth", this.url, API_VERSION_PREFIX);
      final Request.Builder requestBuilder = new Request.Builder()
         .url(endpoint)
         .get();
      if(!authProvider.skipHeader()) {
         requestBuilder.addHeader(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      final Request request = requestBuilder.build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         // body().string() reads the whole reply into memory before Jackson parses it; a reply
         // that does not fit AccountResponse raises a Jackson exception, which is an IOException
         // and ends in the catch below.
         return this.objectMapper.readValue(response.body()
            .string(), AccountResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param source
    * @param objectName
    * @param etag
    * @return response headers
    */
   public Map<String, List<String>> objectUpload(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider, final File source, final String objectName,
                                                 final String etag) throws ClientException {
      // Passes null for deleteAfter, deleteAt and metadata, so besides auth only the etag header
      // is added, and only if it is not blank.
      return this.objectUpload(accountName, containerName, authProvider, source, objectName, etag, null, null, null);
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param source
    * @param objectName
    * @return response headers
    */
   public Map<String, List<String>> objectUpload(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider, final File source, final String objectName) throws ClientException {
      // Every optional header is off; only the auth header and the file part are sent.
      return this.objectUpload(accountName, containerName, authProvider, source, objectName, null, null, null, null);
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param source
    * @param objectName
    * @param objectMetaData
    * @return response headers
    */
   public Map<String, List<String>> objectUpload(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider, final File source, final String objectName,
                                                 final Map<String, String> objectMetaData) throws ClientException {
      // Sends metadata headers but no etag or expiry headers.
      return this.objectUpload(accountName, containerName, authProvider, source, objectName, null, null, null, objectMetaData);
   }

   /**
    * <p>This endpoint supports the HTTP HEAD method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param objectName
    * @return response headers
    */
   public Map<String, List<String>> objectMetaDataRetrieval(final String accountName, final String containerName,
                                                            final YassosAccountAuthProvider authProvider,
                                                            final String objectName) throws ClientException {
      // Delegates with a null version, so no X-Object-Version header is sent.
      return this.objectMetaDataRetrieval(accountName, containerName, authProvider, objectName, null);
   }

   /**
    * <p>This endpoint supports the HTTP HEAD method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param objectName
    * @param version
    * @return response headers
    */
   public Map<String, List<String>> objectMetaDataRetrieval(final String accountName, final String containerName,
                                                            final YassosAccountAuthProvider authProvider,
                                                            final String objectName, final Integer version) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      Assert.hasText(objectName, ASSERT_OBJECT_NAME_CANNOT_BE_BLANK);
      final String endpoint = HttpUrl.parse(String.format("%s/%s/%s/%s", this.url, API_VERSION_PREFIX, accountName, containerName)).newBuilder().addPathSegments(objectName).build().toString();
      final Headers.Builder headerBuilder = new Headers.Builder();
      if(!authProvider.skipHeader()) {
         headerBuilder.set(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      if(version!=null) {
         headerBuilder.set(HEADER_X_OBJECT_VERSION, String.valueOf(version));
      }

      // HEAD asks for headers only; the reply has no body to read, so the method returns just the
      // header map.
      final Request request = new Request.Builder().headers(headerBuilder.build())
         .url(endpoint)
         .head()
         .build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()){
         this.assertSuccessfulResponse(response);
         return response.headers().toMultimap();
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP DELETE method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param objectName
    */
   public void objectDeletion(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider, final String objectName) throws ClientException {
      // Delegates with a null version, so no X-Object-Version header is sent.
      this.objectDeletion(accountName, containerName, authProvider, objectName, null);
   }

   /**
    * <p>This endpoint supports the HTTP DELETE method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @param objectName
    * @param version
    */
   public void objectDeletion(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider, final String objectName,
                              final Integer version) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      Assert.hasText(objectName, ASSERT_OBJECT_NAME_CANNOT_BE_BLANK);
      final String endpoint = HttpUrl.parse(String.format("%s/%s/%s/%s", this.url, API_VERSION_PREFIX, accountName, containerName)).newBuilder().addPathSegments(objectName).build().toString();
      final Headers.Builder headerBuilder = new Headers.Builder();
      if(!authProvider.skipHeader()) {
         headerBuilder.set(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      if(version!=null) {
         headerBuilder.set(HEADER_X_OBJECT_VERSION, String.valueOf(version));
      }

      // Nothing is returned; success is signalled only by assertSuccessfulResponse not throwing.
      final Request request = new Request.Builder().headers(headerBuilder.build())
         .url(endpoint)
         .delete()
         .build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()){
         this.assertSuccessfulResponse(response);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    * <p>Need valid identity
    *
    * @param accountName
    * @param authProvider
    * @return {@link AccountResponse}
    */
   public AccountResponse accountCreation(final String accountName, final YassosAdminAuthProvider authProvider) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // Accounts are created by a PUT on the api/v1 root itself, with the name in a JSON body
      // rather than in the path.
      final String endpoint = String.format("%s/%s", this.url, API_VERSION_PREFIX);
      Request.Builder requestBuilder;
      // Serialization sits in its own try because writeValueAsString throws
      // JsonProcessingException, an IOException subtype; it reuses the same error template as
      // transport failures.
      try {
         final String json = this.objectMapper.writeValueAsString(new CreateAccountRequest(accountName));
         // This is OkHttp's (content, type) factory form, unlike the (type, file) form used for
         // uploads.
         final RequestBody body = RequestBody.create(json, MEDIA_TYPE_JSON);
         requestBuilder = new Request.Builder()
            .url(endpoint)
            .put(body)
            .addHeader(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_APPLICATION_JSON_VALUE);

         if(!authProvider.skipHeader()) {
            requestBuilder.addHeader(authProvider.getHeaderKey(), authProvider.getHeaderValue());
         }

      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
      final Request request = requestBuilder.build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), AccountResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    * <p>Need valid identity
    *
    * @param authProvider
    * @return {@link AccountsResponse}
    */
   public AccountsResponse accountList(final YassosAdminAuthProvider authProvider) throws ClientException {
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // Listing uses a GET on the same root path that account creation PUTs to.
      final String endpoint =
         String.format("%s/%s", this.url, API_VERSION_PREFIX);

      final Request.Builder requestBuilder = new Request.Builder()
         .url(endpoint)
         .get();

      if(!authProvider.skipHeader()) {
         requestBuilder.addHeader(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }

      final Request request = requestBuilder.build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), AccountsResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP DELETE method.
    * <p>Need valid identity
    *
    * @param accountName
    * @param authProvider
    */
   public void accountDeletion(final String accountName, final YassosAdminAuthProvider authProvider) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // accountName goes into the path without encoding; OkHttp's parse percent-encodes a space,
      // so "a b" becomes a%20b, but "a/b" addresses a deeper path.
      final String endpoint = String.format("%s/%s/%s", this.url, API_VERSION_PREFIX, accountName);
      final Headers.Builder headerBuilder = new Headers.Builder();
      if(!authProvider.skipHeader()) {
         headerBuilder.set(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      final Request request = new Request.Builder().headers(headerBuilder.build())
         .url(endpoint)
         .delete()
         .build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()){
         this.assertSuccessfulResponse(response);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    * <p>Need valid identity
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @return {@link ContainerResponse}
    */
   public ContainerResponse containerCreation(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider) throws ClientException {
      // versioning defaults to false.
      return this.containerCreation(accountName, containerName, false, authProvider);
   }

   /**
    * <p>This endpoint supports the HTTP PUT method.
    * <p>Need valid identity
    *
    * @param accountName
    * @param containerName
    * @param versioning
    * @param authProvider
    * @return {@link ContainerResponse}
    */
   public ContainerResponse containerCreation(final String accountName, final String containerName, final boolean versioning, final YassosAccountAuthProvider authProvider) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // Containers are created by a PUT on the account path, with the container name and
      // versioning flag in the JSON body.
      final String endpoint = String.format("%s/%s/%s", this.url, API_VERSION_PREFIX, accountName);
      Request.Builder requestBuilder;
      try {
         final String json = this.objectMapper.writeValueAsString(new CreateContainerRequest(containerName, versioning));
         final RequestBody body = RequestBody.create(json, MEDIA_TYPE_JSON);
         requestBuilder = new Request.Builder()
            .url(endpoint)
            .put(body)
            .addHeader(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_APPLICATION_JSON_VALUE);

         if(!authProvider.skipHeader()) {
            requestBuilder.addHeader(authProvider.getHeaderKey(), authProvider.getHeaderValue());
         }

      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
      final Request request = requestBuilder.build();

      final Call call = this.client.newCall(request);
      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), ContainerResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP DELETE method.
    * <p>Need valid identity
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    */
   public void containerDeletion(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // Deletes by addressing the container path directly; no body is sent.
      final String endpoint = String.format("%s/%s/%s/%s", this.url, API_VERSION_PREFIX, accountName, containerName);
      final Headers.Builder headerBuilder = new Headers.Builder();
      if(!authProvider.skipHeader()) {
         headerBuilder.set(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }
      final Request request = new Request.Builder().headers(headerBuilder.build())
         .url(endpoint)
         .delete()
         .build();
      final Call call = this.client.newCall(request);
      try (Response response = call.execute()){
         this.assertSuccessfulResponse(response);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    * <p>Need valid identity
    *
    * @param accountName
    * @param authProvider
    * @return {@link ContainersResponse}
    */
   public ContainersResponse containerList(final String accountName, final YassosAccountAuthProvider authProvider) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      // Listing uses a GET on the same account path that container creation PUTs to.
      final String endpoint = String.format("%s/%s/%s", this.url, API_VERSION_PREFIX, accountName);

      final Request.Builder requestBuilder = new Request.Builder()
         .url(endpoint)
         .get();

      if(!authProvider.skipHeader()) {
         requestBuilder.addHeader(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }

      final Request request = requestBuilder.build();

      final Call call = this.client.newCall(request);
      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), ContainersResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @param accountName
    * @param containerName
    * @param authProvider
    * @return {@link ContainerContentsResponse}
    */
   public ContainerContentsResponse containerContents(final String accountName, final String containerName, final YassosAccountAuthProvider authProvider) throws ClientException {
      // Defaults: no prefix, latest=true, and no orderBy or orderDirection parameters.
      return this.containerContents(accountName, containerName, null, true, null, null, authProvider);
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @param accountName
    * @param containerName
    * @param prefix
    * @param authProvider
    * @return {@link ContainerContentsResponse}
    */
   public ContainerContentsResponse containerContents(final String accountName, final String containerName, final String prefix, final YassosAccountAuthProvider authProvider) throws ClientException {
      return this.containerContents(accountName, containerName, prefix, true, null, null, authProvider);
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @param accountName
    * @param containerName
    * @param prefix
    * @param latest
    * @param authProvider
    * @return {@link ContainerContentsResponse}
    */
   public ContainerContentsResponse containerContents(final String accountName, final String containerName, final String prefix, final boolean latest, final YassosAccountAuthProvider authProvider) throws ClientException {
      // Leaves ordering unset, so only prefix and latest reach the query.
      return this.containerContents(accountName, containerName, prefix, latest, null, null, authProvider);
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @param accountName
    * @param containerName
    * @param prefix
    * @param latest
    * @param orderBy
    * @param orderDirection
    * @param authProvider
    * @return {@link ContainerContentsResponse}
    */
   public ContainerContentsResponse containerContents(final String accountName, final String containerName,
                                                      final String prefix,
                                                      final boolean latest, final ContainerContentsOrderBy orderBy,
                                                      final ContainerContentsOrderDirection orderDirection, final YassosAccountAuthProvider authProvider) throws ClientException {
      Assert.hasText(accountName, ASSERT_ACCOUNT_NAME_CANNOT_BE_BLANK);
      Assert.hasText(containerName, ASSERT_CONTAINER_NAME_CANNOT_BE_BLANK);
      Assert.notNull(authProvider, ASSERT_AUTH_PROVIDER_CANNOT_BE_NULL);
      final String endpoint = String.format("%s/%s/%s/%s", this.url, API_VERSION_PREFIX, accountName, containerName);
      // HttpUrl.parse returns null for a string that is not an http or https URL, and newBuilder
      // then throws NullPointerException.
      final HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(endpoint).newBuilder();
      // A blank prefix is omitted, so "" and "   " list the same as null.
      if (StringUtils.isNotBlank(prefix)) {
         httpUrlBuilder.addQueryParameter(QUERY_PARAM_PREFIX, prefix);
      }
      // getValue() supplies the string each enum constant sends in the query.
      if(orderBy != null) {
         httpUrlBuilder.addQueryParameter(QUERY_PARAM_ORDER_BY, orderBy.getValue());
      }
      if(orderDirection != null) {
         httpUrlBuilder.addQueryParameter(QUERY_PARAM_ORDER_DIRECTION, orderDirection.getValue());
      }
      // latest is always sent, as "true" or "false", so a minimal call yields
      // .../account/container?latest=true. addQueryParameter percent-encodes values, so prefix "a
      // b" gives ?prefix=a%20b&latest=true; parameters appear in the order they are added.
      httpUrlBuilder.addQueryParameter(QUERY_PARAM_LATEST, String.valueOf(latest));
      final HttpUrl httpUrl = httpUrlBuilder.build();

      final Request.Builder requestBuilder = new Request.Builder()
         .url(httpUrl)
         .get();

      if(!authProvider.skipHeader()) {
         requestBuilder.addHeader(authProvider.getHeaderKey(), authProvider.getHeaderValue());
      }

      final Request request = requestBuilder.build();

      final Call call = this.client.newCall(request);
      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), ContainerContentsResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @return {@link InfoResponse}
    */
   public InfoResponse getInfo() throws ClientException {
      // Takes no auth provider, so no credentials header is added.
      final String endpoint = String.format("%s/%s/info", this.url, API_VERSION_PREFIX);

      // Parsing and rebuilding leaves the URL unchanged, but a malformed base url makes parse
      // return null and newBuilder throw NullPointerException.
      final HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(endpoint).newBuilder();
      final HttpUrl httpUrl = httpUrlBuilder.build();

      final Request.Builder requestBuilder = new Request.Builder()
         .url(httpUrl)
         .get();

      final Request request = requestBuilder.build();

      final Call call = this.client.newCall(request);

      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), InfoResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   /**
    * <p>This endpoint supports the HTTP GET method.
    *
    * @return {@link HealthResponse}
    */
   public HealthResponse getHealth() throws ClientException {
      // Like getInfo, sent without any credentials header.
      final String endpoint = String.format("%s/%s/health", this.url, API_VERSION_PREFIX);

      final HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(endpoint).newBuilder();
      final HttpUrl httpUrl = httpUrlBuilder.build();

      final Request.Builder requestBuilder = new Request.Builder()
         .url(httpUrl)
         .get();

      final Request request = requestBuilder.build();

      final Call call = this.client.newCall(request);

      try (Response response = call.execute()) {
         this.assertSuccessfulResponse(response);
         return this.objectMapper.readValue(response.body()
            .string(), HealthResponse.class);
      } catch (IOException e) {
         throw new ClientException(String.format(ERROR_REASON_IO, e.getMessage()), e);
      }
   }

   @Override
   public void close() throws Exception {
      // Cancelling a queued or running call makes its execute() fail with IOException, so a thread
      // blocked inside one of the methods above gets a ClientException. The dispatcher's running
      // list includes synchronous calls, which are the only kind these methods make.
      for (Call call : this.client.dispatcher().queuedCalls()) {
         call.cancel();
      }

      for (Call call : this.client.dispatcher().runningCalls()) {
         call.cancel();
      }
   }

   /**
    * Maps a failure status to an ErrorCode: e.g. 404 gives NOT_FOUND, 422 gives UNPROCESSABLE, and
    * any unlisted code such as 405 or 500 gives GENERAL. A code below 300 fails the Assert.state
    * check before the switch is reached.
    */
   private ErrorCode mapHttpErrorStatusToErrorCode(int errorCode) throws ClientException {
      Assert.state(errorCode>=300, ASSERT_ERROR_CODE_CANNOT_BE_GREATER_THAN_299);
      switch (errorCode) {
         case 400:
            return ErrorCode.ILLEGAL_ARGUMENT;
         case 401:
            return ErrorCode.UNAUTHORIZED;
         case 403:
            return ErrorCode.FORBIDDEN;
         case 404:
            return ErrorCode.NOT_FOUND;
         case 409:
            return ErrorCode.CONFLICT;
         case 422:
            return ErrorCode.UNPROCESSABLE;
         default:
            return ErrorCode.GENERAL;
      }
   }

   /**
    * Every public method calls this right after execute and before reading the body; only the
    * status code is used, so the server's error body is never read into the exception.
    */
   private void assertSuccessfulResponse(final Response response) throws ClientException {
      Assert.notNull(response, "'response' cannot be null");
      // isSuccessful covers 200 to 299, so every other code, including 3xx, goes to the mapper.
      if(!response.isSuccessful()) {
         ErrorCode errorCode = this.mapHttpErrorStatusToErrorCode(response.code());
         throw new ClientException(errorCode, errorCode.getCode());
      }
   }
}
