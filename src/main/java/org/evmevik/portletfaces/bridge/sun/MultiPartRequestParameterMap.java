package org.evmevik.portletfaces.bridge.sun;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;
import javax.portlet.ActionRequest;
import javax.portlet.PortletContext;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.portlet.PortletFileUpload;

/**
 * Read-only map of the form fields of a multipart action request. Uploaded files are not kept
 * here; they go into the request attribute under their field name.
 */
public class MultiPartRequestParameterMap implements Map<String, Object> {

	private HashMap<String, String> _params = new HashMap<String, String>();

	public static final String JAVAX_FACES_UPLOADED_FILES_MAP = "javax.faces.UPLOADED_FILES_MAP";
	public static final String UPLOAD_DIR = "org.evmevik.portletfaces.uploadDir";
	public static final String UPLOAD_MAX_SIZE = "org.evmevik.portletfaces.uploadMaxSize";
	private static final String UPLOAD_DIR_UNIQUE = "org.evmevik.portletfaces.uploadDirUnique";

	@SuppressWarnings("unchecked")
	public MultiPartRequestParameterMap(ActionRequest actionRequest) {

		if (!PortletFileUpload.isMultipartContent(actionRequest)) {
			throw new IllegalArgumentException("ActionRequest is not of type MultiPartContent");
		}

		// Any file map already on the request is reused, so its existing entries stay beside the
		// new ones.
		HashMap<String, File> files = (HashMap<String, File>) actionRequest.getAttribute(JAVAX_FACES_UPLOADED_FILES_MAP);

		if (files == null) {
			files = new HashMap<String, File>();
		}

		DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
		PortletContext portletContext = actionRequest.getPortletSession().getPortletContext();
		String uploadDir = portletContext.getInitParameter(UPLOAD_DIR);
		String maxSize = portletContext.getInitParameter(UPLOAD_MAX_SIZE);
		// Unique directories are the default. Boolean.parseBoolean gives false for anything but
		// "true" in any case, so any other set value turns them off.
		boolean uniqueDir = true;
		String uniqueDirS = portletContext.getInitParameter(UPLOAD_DIR_UNIQUE);

		try {
			if (uniqueDirS != null) {
				uniqueDir = Boolean.parseBoolean(uniqueDirS);
			}
		} catch (Exception e) {
		}

		// 10,000,000 bytes applies when no size is configured or the configured value does not
		// parse as an int.
		int maxSizeI = 10000000;

		if (uploadDir == null) {
			uploadDir = System.getProperty("java.io.tmpdir");
		}

		// Appends a millisecond timestamp, so each request gets its own subdirectory under the
		// base directory.
		if (uniqueDir) {
			uploadDir += File.separator + System.currentTimeMillis();
		}

		File uploadDirFile = new File(uploadDir);

		if (!uploadDirFile.exists()) {
			uploadDirFile.mkdirs();
		}

		diskFileItemFactory.setRepository(uploadDirFile);

		if (maxSize != null) {
			FacesContext ctx = FacesContext.getCurrentInstance();

			// The value may be an EL expression, evaluated as a value expression of the current
			// FacesContext and coerced to String, so a numeric bean property works too.
			if (maxSize.contains("#{")) {
				maxSize = (String) ctx.getApplication().evaluateExpressionGet(ctx, maxSize, String.class);
			}

			try {
				maxSizeI = Integer.parseInt(maxSize);
			} catch (NumberFormatException nfe) {
				// The default stays in effect, and the raw init parameter is printed, not the
				// resolved value.
				System.err.println("Unable to set max file size from expression: " + portletContext.getInitParameter(UPLOAD_MAX_SIZE));
			}
		}

		// The number is the per-file size limit. Items stay in memory up to the factory's default
		// threshold; each accepted file is then written into the upload folder below.
		PortletFileUpload portletFileUpload = new PortletFileUpload(diskFileItemFactory);
		portletFileUpload.setFileSizeMax(maxSizeI);

		try {
			List<DiskFileItem> fileItemList = (List<DiskFileItem>) portletFileUpload.parseRequest(actionRequest);

			for (Iterator<DiskFileItem> i = fileItemList.iterator(); i.hasNext();) {
				DiskFileItem item = i.next();

				if (item.isFormField()) {
					// Each field is stored as its String value. A repeated field name keeps only
					// its last value.
					_params.put(item.getFieldName(), item.getString());
				} else {
					// Written to a new file in the upload folder, keyed by field name, so a later
					// file in the same field replaces the earlier entry.
					File file = File.createTempFile("upload_", ".tmp", uploadDirFile);
					item.write(file);
					files.put(item.getFieldName(), file);
				}
			}

			// Written back only when parsing succeeds. On FileUploadException, or when a file
			// cannot be written, the attribute is left as it was and the request fails.
			actionRequest.setAttribute(JAVAX_FACES_UPLOADED_FILES_MAP, files);
		} catch (Exception e) {
			throw new FacesException("Unable to parse the multipart request", e);
		}
	}

	/**
	 * Every mutator throws; the contents are fixed once the constructor returns.
	 */
	public void clear() {
		throw new IllegalArgumentException("Immutable");
	}

	public boolean containsKey(Object key) {
		return _params.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return _params.containsValue(value);
	}

	@SuppressWarnings("unchecked")
	public Set entrySet() {
		return _params.entrySet();
	}

	/**
	 * Values are single Strings, as in a JSF request parameter map.
	 */
	public Object get(Object key) {
		return _params.get(key);
	}

	public boolean isEmpty() {
		return _params.isEmpty();
	}

	public Set<String> keySet() {
		return _params.keySet();
	}

	public Object put(String nosupport, Object notsupported) {
		throw new UnsupportedOperationException("Immutable");
	}

	public void putAll(Map<? extends String, ? extends Object> notsupported) {
		throw new UnsupportedOperationException("Immutable");
	}

	public Object remove(Object notsupported) {
		throw new UnsupportedOperationException("Immutable");
	}

	public int size() {
		return _params.size();
	}

	@SuppressWarnings("unchecked")
	public Collection values() {
		return _params.values();
	}
}
