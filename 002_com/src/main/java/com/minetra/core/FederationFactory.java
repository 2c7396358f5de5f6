/*
 * Exposes federation administration, such as creating, deleting and restoring federations and
 * libraries, building page caches and path mappers, reading backup info and resetting log
 * directories. Each call is handed to static helpers in FederationUtil or PageCache. The factory
 * keeps no state, so every instance behaves the same. Where a helper declares checked IOException,
 * FileNotFoundException or JAXBException, the method rethrows it as an unchecked MinetraException
 * carrying a numeric code, so those paths surface no checked exceptions to interface callers.
 */
package com.minetra.core;

import com.minetra.core.interfaces.MinetraBackupInfoIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraRestoreCallbackIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.FederationUtil;
import com.minetra.kernel.PageCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public final class FederationFactory implements MinetraFederationFactoryIf {

	/**
	 * Private so that instances come only from getInstance, which builds a fresh one on each call.
	 */
	private FederationFactory() {
	}

	@Override
	public MinetraPageCacheIf createPageCache(int cachePages) {
		return PageCache.createPageCache(cachePages);
	}

	@Override
	public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) {
		FederationUtil.createFederation(bootstrapFilename, logDirectory, pagesize, superUserPassword);
	}

	@Override
	public void deleteFederation(String bootstrapFilename) {
		try {
			FederationUtil.deleteFederation(bootstrapFilename);
		} catch (IOException e) {
			// The two failure kinds carry different codes, 2006 for IO and 8000 for XML binding,
			// so they stay distinguishable once wrapped in the unchecked MinetraException.
			throw new MinetraException(2006, e);
		} catch (JAXBException e) {
			throw new MinetraException(8000, e);
		}
	}

	@Override
	public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, PathMapper mapper) {
		// The overloads without a callback pass null for it, so the restore runs with no callback
		// at all.
		FederationUtil.restoreFederation(in, bootstrapFilename, mapper, null);
	}
	
	@Override
	public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, PathMapper mapper, MinetraRestoreCallbackIf cb) {
		FederationUtil.restoreFederation(in, bootstrapFilename, mapper, cb);
	}

	@Override
	public void restoreLibrary(ReadableByteChannel in, String bootstrapFilename, PathMapper mapper) {
		// Passes null for the library collection, unlike the five-argument overload, which
		// forwards the caller's selection.
		FederationUtil.restoreLibrary(in, null, bootstrapFilename, mapper, null);
	}
	
	@Override
	public void restoreLibrary(ReadableByteChannel in, String bootstrapFilename, PathMapper mapper, MinetraRestoreCallbackIf cb) {
		FederationUtil.restoreLibrary(in, null, bootstrapFilename, mapper, cb);
	}

	@Override
	public void restoreLibrary(ReadableByteChannel in, Collection<String> librariesToRestore, String bootstrapFilename, PathMapper mapper, MinetraRestoreCallbackIf cb) {
		FederationUtil.restoreLibrary(in, librariesToRestore, bootstrapFilename, mapper, cb);
	}
	
	public static MinetraFederationFactoryIf getInstance() {
		return new FederationFactory();
	}

	@Override
	public PathMapper getRelativePathMapper() {
		return new RelativeDirMapper();
	}

	@Override
	public PathMapper getConfigurablePathMapper(String filepath) throws SAXException, IOException {
		return new ConfigurablePathMapper(filepath);
	}

	@Override
	public MinetraBackupInfoIf getBackupInfo(ReadableByteChannel in) throws IOException {
		return FederationUtil.getBackupInfo(in);
	}

	@Override
	public void resetLogDirectory(String nodeName, String logPath, int pageSize, long ckptLSN) throws IOException {
		FederationUtil.resetLogDirectory(nodeName, logPath, pageSize, ckptLSN);
	}
	
	@Override
	public Collection<String> getAllUnusableLibraries(String bootstrapFilename, String databaseName) {
		try {
			return FederationUtil.getAllUnusableLibraries(bootstrapFilename, databaseName);
		} catch (FileNotFoundException e) {
			// A missing bootstrap file and an XML binding failure are both reported with the same
			// code, 8000.
			throw new MinetraException(8000, e);
		} catch (JAXBException e) {
			throw new MinetraException(8000, e);
		}
	}
}
