/*
 * Moves IOObjects between the local repository format and a Yassos object store over HTTP.
 * storeIOO writes the object into a throwaway filesystem repository, then uploads the resulting
 * file with its class name, annotations and file extension as object metadata. retrieveIOO gets
 * the file through retrieveFile, either a fresh download or a copy cached under the object's etag.
 * It then opens the file's directory as a filesystem repository and maps the entry back to an
 * IOObject or a binary file object. retrieveMetadata rebuilds a MetaData from the metadata headers
 * alone, relying on getHttpMetaData lower-casing header names so every lookup key is built
 * lower-cased too.
 */
package com.solrevex.extension.yassos_connector.connection;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.YassosHttpClient;
import com.lanveto.yassos.client.error.ClientException;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.yassos_connector.PluginInityassosConnector;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.error.YassosConnectorRestException;
import com.solrevex.extension.yassos_connector.util.AssertUtility;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.BinaryEntryFileObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.versioned.BasicEntry;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the HTTP client, so objectUpload, objectDownload, objectMetaDataRetrieval and
 * HEADER_X_OBJECT_META_PREFIX come from the superclass, and each instance targets the single base
 * URL given to a constructor.
 */
public class YassosConnectorClient extends YassosHttpClient {
	

	private static final String CONNECTION_CANNOT_BE_NULL	= "'connection' cannot be null";
	private static final String OPERATOR_CANNOT_BE_NULL  	= "'operator' cannot be null";
	private static final String NAME_CANNOT_BE_BLANK     	= "'name' cannot be blank";
	private static final String CONTAINER_NAME_CANNOT_BE_BLANK   = "'containerName' cannot be blank";
	private static final String HTTP_META_DATA_CANNOT_BE_NULL = "'httpMetaData' cannot be null";	
	/**
	 * These keys are written without a prefix on upload; readers look them up as
	 * HEADER_X_OBJECT_META_PREFIX plus the key, lower-cased with the English locale.
	 */
	private static final String OBJECT_METADATA_RM_CLASS = "Rm-Class";
	private static final String OBJECT_METADATA_RM_FILE_EXTENSION = "Rm-File-Extension";
	/**
	 * Each annotation becomes its own key, so an annotation named Source is sent as
	 * Rm-File-Annotation-Source.
	 */
	private static final String OBJECT_METADATA_RM_ANNOTATION_PREFIX = "Rm-File-Annotation-";
	
	/**
	 * Lower-case because getHttpMetaData lower-cases every header name before this key is looked
	 * up.
	 */
	private static final String ETAG = "etag";

	/**
	 * Passed to every FilesystemRepositoryAdapter this client creates; the shown code never
	 * reassigns it.
	 */
	private String encryptionContext = "default-local-context";

	

	public YassosConnectorClient(String url) {
		super(url);
	}
	
	public YassosConnectorClient(String url, int connectTimeout, int readTimeout, int writeTimeout) {
		super(url, connectTimeout, readTimeout, writeTimeout);
	}
	
	/**
	 * Returns null rather than throwing when the file is missing, has no parent directory, holds
	 * no entries or holds an entry of an unknown type; a non-blank version that is not an integer
	 * makes Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	public IOObject retrieveIOO(ConnectionInformation connection, Operator operator, String name, String containerName, String version, boolean useCache) throws YassosConnectorException {
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);
		AssertUtility.hasText(name, NAME_CANNOT_BE_BLANK);
		AssertUtility.hasText(containerName, CONTAINER_NAME_CANNOT_BE_BLANK);

		File file = retrieveFile(connection, operator, name, containerName, version, useCache);
		if (!file.exists()) {
			return null;
		}
		File dir = file.getParentFile();
		if (dir == null) {
			return null;
		}

		FilesystemRepositoryAdapter fra = null;
		try {
			// The adapter is rooted at the directory holding the file, with a random UUID as its
			// id so each call gets its own adapter.
			fra = new FilesystemRepositoryAdapter(UUID.randomUUID().toString(), dir.getAbsolutePath(), false, true, this.encryptionContext);
			List<DataEntry> dataEntries = fra.getDataEntries();

			if (dataEntries.isEmpty()) {
				return null;
			}

			DataEntry dataEntry;

			// the cache directory may hold several entries, so look up the one matching the file
			if (!useCache) {
				// Without caching, retrieveFile made a fresh temporary directory that holds only
				// this download, so the first entry is the object.
				dataEntry = dataEntries.get(0);
			} else {
				// The entry name is the cached file's name passed through removeSuffix; that name
				// was built by getCachePathForObject from the etag.
				dataEntry = fra.locateData(FileUtils.removeSuffix(file.getName()), DataEntry.class, true);
			}

			if (dataEntry instanceof IOObjectEntry) {
				LogService.getRoot().fine(() -> String.format("'%s' is an IOObjectEntry", name));
				return ((IOObjectEntry) dataEntry).retrieveData(null);
			}

			if (dataEntry instanceof BinaryEntry) {
				LogService.getRoot().fine(() -> String.format("'%s' is an BinaryEntry", name));
				// Binary content is not loaded; the returned object only points at the entry's
				// location.
				return new BinaryEntryFileObject(dataEntry.getLocation());
			}

			LogService.getRoot().severe(() -> String.format("'%s' cannot be mapped to any known DataEntry", name));

			return null;
		} catch (FileNotFoundException e) {
			throw new YassosConnectorException(String.format("Cannot create filesystem repository adapter for '%s'. Reason: %s", name, e.getMessage()), e);
		} catch (RepositoryException e) {
			throw new YassosConnectorException(String.format("Cannot convert to IOO for '%s'. Reason: %S", name, e.getMessage()), e);
		} finally {
			// The adapter is always deleted. Its directory is removed only when caching is off,
			// because with caching it is the shared cache directory. A failed removal is only
			// logged.
			if (fra != null) {
				fra.delete();
				if (!useCache) {
					File fileRepoDir = fra.getRoot().toFile();
					boolean deleted = org.apache.commons.io.FileUtils.deleteQuietly(fileRepoDir);
					if (!deleted) {
						LogService.getRoot().warning(() -> String.format("Temporary filesystem '%s' cannot be be deleted", fileRepoDir));
					}
				}
			}
		}


	}

	/**
	 * Note the argument order: containerName comes before name, unlike in retrieveIOO. Only the
	 * metadata call is made, so nothing is downloaded.
	 */
	public MetaData retrieveMetadata(ConnectionInformation connection, Operator operator, String containerName, String name, String version) throws YassosConnectorException {
		AssertUtility.notNull(connection,   CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator,     OPERATOR_CANNOT_BE_NULL);
		AssertUtility.hasText(containerName, CONTAINER_NAME_CANNOT_BE_BLANK);
		AssertUtility.hasText(name, NAME_CANNOT_BE_BLANK);
		
		try {
			Map<String, String> httpMetaData = getHttpMetaData(connection, operator, containerName, name, version);

			MetaData metaData = new MetaData();
			// Built the same way getHttpMetaData stores its keys, as the prefix plus Rm-Class,
			// lower-cased.
			String fullObjectMetaDataHeaderForRmClass = String.format("%s%s", HEADER_X_OBJECT_META_PREFIX, OBJECT_METADATA_RM_CLASS).toLowerCase(Locale.ENGLISH);
			String fullObjectMetaDataHeaderForRmAnnotation = String.format("%s%s", HEADER_X_OBJECT_META_PREFIX, OBJECT_METADATA_RM_ANNOTATION_PREFIX).toLowerCase(Locale.ENGLISH);

			if(httpMetaData.containsKey(fullObjectMetaDataHeaderForRmClass)) {
				String clazz = httpMetaData.get(fullObjectMetaDataHeaderForRmClass);
				@SuppressWarnings("unchecked")
				Class<? extends IOObject> ioObjectClazz = (Class<? extends IOObject>) Class.forName(clazz);				
				LogService.getRoot().fine(String.format("Found the following IOObject clazz meta data from HTTP call for '%s': %s", name, clazz));					
				metaData = new MetaData(ioObjectClazz);
			}

			Annotations annotations = new Annotations();
			for(Map.Entry<String, String> e : httpMetaData.entrySet()) {

				if (StringUtils.startsWithIgnoreCase(e.getKey(), fullObjectMetaDataHeaderForRmAnnotation)) {

					// The key is whatever follows the prefix, so it arrives lower-cased: an
					// annotation stored as Source comes back as source.
					String key = StringUtils.removeStartIgnoreCase(e.getKey(), fullObjectMetaDataHeaderForRmAnnotation);
					LogService.getRoot().fine(String.format("Found the following annotation meta data from HTTP call for '%s': (%s, %s)", name, key, e.getValue()));
					annotations.put(key, e.getValue());
				}
			}

			// Set even when no class header was found, in which case the MetaData is the plain
			// default one.
			metaData.setAnnotations(annotations);

			return metaData;
		} catch (ClassNotFoundException e) {
			LogService.getRoot().severe(String.format("Failed to retrieve IO class for meta data for '%s': %s", name, e.getMessage()));
			return new MetaData();
		}
	}

	/**
	 * deleteAfter and deleteAt are handed unchanged to objectUpload. The method returns without
	 * uploading anything if the temporary repository holds no entry or its first entry is not a
	 * BasicEntry.
	 */
	public void storeIOO(ConnectionInformation connection, Operator operator, String name,
			String containerName, Long deleteAfter, Long deleteAt, IOObject ioo) throws YassosConnectorException {
		AssertUtility.notNull(connection,   CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, 	OPERATOR_CANNOT_BE_NULL);
		AssertUtility.hasText(name,   NAME_CANNOT_BE_BLANK);
		AssertUtility.hasText(containerName, CONTAINER_NAME_CANNOT_BE_BLANK);
		AssertUtility.notNull(ioo,	"'ioo' cannot be null");
				
		try {
			// Registered for cleanup, like the one in retrieveFile.
			Path tmpDir = Files.createTempDirectory("yassos-tmp-dir-");
			TempFileTools.registerCleanup(tmpDir);
			FilesystemRepositoryAdapter fra = new FilesystemRepositoryAdapter(UUID.randomUUID().toString(), tmpDir.toFile().getAbsolutePath(), true, true, this.encryptionContext);
			// A data-entry location named entry directly under the adapter's root;
			// RepositoryManager writes the object there in the repository's own format.
			RepositoryLocation entryLocation = new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.DATA_ENTRY).buildFromParentLocation(fra.getLocation(), "entry");
			RepositoryManager.getInstance(null).store(ioo, entryLocation, operator);
			// The temporary directory is new, so the first data entry is the one just stored.
			List<DataEntry> dataEntries = fra.getDataEntries();

			if (dataEntries.isEmpty()) {
				return;
			}

			DataEntry dataEntry = dataEntries.get(0);

			if (!(dataEntry instanceof BasicEntry)) {
				return;
			}

			// The entry's actual file on disk; this file is what gets uploaded.
			Path realPath = fra.getRealPath((BasicEntry) dataEntry);

			Map<String, String> metaData = new HashMap<>(0);
			metaData.put(OBJECT_METADATA_RM_CLASS, ioo.getClass().getName());

			ioo.getAnnotations()
			.getDefinedAnnotationNames()
			.forEach(annotationName -> {
				String annotation = ioo.getAnnotations().getAnnotation(annotationName);
				// Null or empty annotation values are left out of the metadata.
				if(annotation != null && !annotation.isEmpty()) {
					metaData.put(String.format("%s%s", OBJECT_METADATA_RM_ANNOTATION_PREFIX, annotationName), annotation);
				}					
			});


			// Takes the text after the last dot, e.g. entry.ioo gives ioo; retrieveFile later uses
			// this value to restore the extension on download.
			Optional<String> fileExtension = getExtensionByStringHandling(realPath.getFileName().normalize().toAbsolutePath().toString());
			fileExtension.ifPresent(extension -> metaData.put(OBJECT_METADATA_RM_FILE_EXTENSION, extension));

			String accountName = YassosAccountHandler.getAccountName(connection, operator);
			YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, operator);
			this.objectUpload(accountName, containerName, authProvider, realPath.toFile(), name, null, deleteAfter, deleteAt, metaData);
		} catch (ClientException e) {
			throw new YassosConnectorRestException(String.format("Failed to upload IOO. Reason: %s", e.getMessage()), e);
		} catch (IOException | MalformedRepositoryLocationException | RepositoryException e) {
			throw new YassosConnectorException(String.format("Failed to process IOO. Reason: %s", e.getMessage()), e);
		}		
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * With caching, the metadata is fetched first (an extra HTTP call) because the cache path
	 * derives from the etag. An existing regular file there is returned without downloading;
	 * otherwise the object is downloaded and moved into the cache.
	 */
	private File retrieveFile(ConnectionInformation connection, Operator operator, String name, String containerName, String version, boolean useCache) throws YassosConnectorException {

		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator,   OPERATOR_CANNOT_BE_NULL);
		AssertUtility.hasText(name, NAME_CANNOT_BE_BLANK);

		Map<String, String> httpMetaData = null;

		if (useCache) {
			httpMetaData = getHttpMetaData(connection, operator, containerName, name, version);
			Path cachePath = getCachePathForObject(httpMetaData);
			// A directory sitting at the cache path does not count as a hit and forces a download.
			if (cachePath != null && Files.exists(cachePath) && !org.apache.commons.io.FileUtils.isDirectory(cachePath.toFile())) {
				LogService.getRoot().fine(String.format("File caching is enabled and found the following file on disk for '%s': %s", name, cachePath.normalize().toAbsolutePath()));
				return cachePath.toFile();
			}

		}

		try {
			// A new directory per call, so downloads of the same name never collide.
			Path tmpDir = Files.createTempDirectory("yassos-tmp-dir-");
			TempFileTools.registerCleanup(tmpDir);
			Path downloadedFile = tmpDir.resolve(name);

			String accountName = YassosAccountHandler.getAccountName(connection, operator);
			YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, operator);

			Integer objectVersion = null;
			if (StringUtils.isNotBlank(version)) {
				objectVersion = Integer.parseInt(version);
			}

			Map<String, List<String>> headers = this.objectDownload(accountName, containerName, authProvider, downloadedFile.toFile(), name, objectVersion);

			Path finalFile = downloadedFile;

			// OkHttp's toMultimap lower-cases the header names of the download, so the key is
			// lower-cased too.
			List<String> fileExtension = headers.get(String.format("%s%s", HEADER_X_OBJECT_META_PREFIX, OBJECT_METADATA_RM_FILE_EXTENSION).toLowerCase(Locale.ENGLISH));
			if (fileExtension != null && !fileExtension.isEmpty()) {
				LogService.getRoot().fine(() -> String.format("Got a file extension from HTTP call for '%s': %s", name, fileExtension));
				// Header values are joined without a separator: name model with value ioo gives
				// model.ioo.
				finalFile = tmpDir.resolve(name + "." + String.join("", fileExtension));
				Path downloadedParent = downloadedFile.toAbsolutePath().normalize().getParent();
				Path finalParent = finalFile.toAbsolutePath().normalize().getParent();
				// Keeps the renamed file inside the temporary directory: an extension like
				// x/../../y would normalize to a path outside it, and a/b to a subdirectory, and
				// both are rejected.
				if (downloadedParent == null || !downloadedParent.equals(finalParent)) {
					throw new IOException(String.format("Invalid file extension for '%s': %s", name, fileExtension));
				}
				LogService.getRoot().fine(String.format("Final file is for '%s': %s", name, finalFile));
				org.apache.commons.io.FileUtils.moveFile(downloadedFile.toFile(), finalFile.toFile());
			}

			if (useCache) {
				// httpMetaData was set above because useCache is true. When no cache path can be
				// derived, the temporary file is returned instead.
				Path cachePath = getCachePathForObject(httpMetaData);
				LogService.getRoot().fine(String.format("File caching is enabled, trying to store '%s' from '%s' to '%s'", name, finalFile, cachePath));
				if (cachePath != null) {
					// moveFile fails if the destination already exists, and that failure surfaces
					// as a YassosConnectorException.
					org.apache.commons.io.FileUtils.moveFile(finalFile.toFile(), cachePath.toFile());
					LogService.getRoot().fine(String.format("File caching is enabled, stored '%s' in '%s'", name, cachePath));
					return cachePath.toFile();
				}
			}
			return finalFile.toFile();
		} catch (ClientException e) {
			throw new YassosConnectorRestException(String.format("Failed to download IOO. Reason: %s", e.getMessage()), e);
		} catch (IOException e) {
			throw new YassosConnectorException(String.format("I/O error during IOO retrieval or processing. Reason: %s", e.getMessage()), e);
		}
	}

	/**
	 * Returns an empty Optional for null or for input without a dot; otherwise it returns the text
	 * after the last dot, e.g. entry.ioo gives ioo.
	 */
	private Optional<String> getExtensionByStringHandling(String filename) {
		return Optional.ofNullable(filename)
				.filter(f -> f.contains("."))
				.map(f -> f.substring(filename.lastIndexOf(".") + 1));
	}

	/**
	 * Returns every response header with a lower-cased name. Both the cache lookup and
	 * retrieveMetadata depend on that form of the keys.
	 */
	private Map<String, String> getHttpMetaData(ConnectionInformation connection, Operator operator, String containerName, String name, String version) throws YassosConnectorException {

		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator,   OPERATOR_CANNOT_BE_NULL);
		AssertUtility.hasText(containerName, CONTAINER_NAME_CANNOT_BE_BLANK);
		AssertUtility.hasText(name, NAME_CANNOT_BE_BLANK);

		String accountName = YassosAccountHandler.getAccountName(connection, operator);
		YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, operator);

		Integer objectVersion = null;
		if (StringUtils.isNotBlank(version)) {
			objectVersion = Integer.parseInt(version);
		}

		try {
			Map<String, List<String>> retrievedMetaData = this.objectMetaDataRetrieval(accountName, containerName, authProvider, name, objectVersion);
			// header names are lower-cased and multi-valued headers are joined into one string
			Map<String, String> transformedRetrievedMetaData = retrievedMetaData.entrySet()
																				.stream()
																				.collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), entry -> entry.getValue().stream().reduce("",  String::concat)));
																																
			transformedRetrievedMetaData.forEach((k,v) -> LogService.getRoot().fine(String.format("Found the following meta data from HTTP call for '%s': (%s, %s)", name, k, v)));
																	
			return transformedRetrievedMetaData;
		} catch (ClientException e) {
			throw new YassosConnectorException(String.format("Failed to retrieve meta data for '%s': %s", name, e.getMessage()), e);
		} 
	}

	/**
	 * Returns null when there is no etag or when the derived name would not yield a file inside
	 * the cache directory; callers then skip the cache.
	 */
	private Path getCachePathForObject(Map<String, String> httpMetaData) throws YassosConnectorException {

		AssertUtility.notNull(httpMetaData, HTTP_META_DATA_CANNOT_BE_NULL);

		// cached files are named after the object's etag plus its original file extension
		if (httpMetaData.containsKey(ETAG)) {
			StringBuilder builder = new StringBuilder();
			builder.append(httpMetaData.get(ETAG));
			String rmFileExtension = String.format("%s%s", HEADER_X_OBJECT_META_PREFIX, OBJECT_METADATA_RM_FILE_EXTENSION).toLowerCase(Locale.ENGLISH);
			// Appending the stored extension keeps the cached file's suffix the same as that of
			// the renamed download.
			if (httpMetaData.containsKey(rmFileExtension)) {
				builder.append(".");
				builder.append(httpMetaData.get(rmFileExtension));
			}

			Path cacheDir = PluginInityassosConnector.getYassosCachePath().toAbsolutePath().normalize();
			Path cachePath = cacheDir.resolve(builder.toString()).normalize();
			// An etag of .. would resolve outside the cache directory, and an etag of . would
			// resolve to the directory itself; both are refused.
			if (cachePath.equals(cacheDir) || !cachePath.startsWith(cacheDir)) {
				LogService.getRoot().warning(() -> String.format("Cache file name '%s' does not resolve inside the cache directory", builder));
				return null;
			}

			return cachePath;

		}

		return null;
	}
}
