/*
 * Checks multipart handling of portlet action requests. Each test builds a mock request, starts a
 * faces request through PortletHosts for user 7, page 30 and portlet "trips", then reads the
 * request parameter map that JSF sees. A multipart body must replace that map with a
 * MultiPartRequestParameterMap, feed its fields to component decoding and write its file to the
 * upload directory. An oversized file must fail the request, and a plain request must keep the
 * ordinary parameters.
 */
package org.evmevik.portletfaces.bridge.sun;

import static org.junit.Assert.*;

import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.component.UIForm;
import javax.faces.component.UIViewRoot;
import javax.faces.component.html.HtmlInputText;
import javax.faces.context.FacesContext;

import org.evmevik.portletfaces.context.PortletFacesContext;
import org.evmevik.portletfaces.context.impl.PortletFacesContextImpl;
import org.evmevik.portletfaces.example.PortletHosts;
import org.evmevik.portletfaces.portal.Portal;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletContext;

public class MultiPartUploadTest {

	/**
	 * A fresh empty folder per test, so counting its entries shows how many files were written.
	 */
	@Rule
	public TemporaryFolder _uploadDir = new TemporaryFolder();

	private FacesContext _facesContext;

	@After
	public void tearDown() {
		// Runs after every test, even a failed one, so the next test starts without this request's
		// FacesContext.
		PortletHosts.endRequest(_facesContext);
	}

	/**
	 * An action request whose portlet has the given upload size limit, with a form field
	 * "form:title" and a file "form:file".
	 */
	private MockActionRequest multiPartRequest(String uploadMaxSize, String fileContent) {
		MockPortletContext portletContext = new MockPortletContext();
		portletContext.addInitParameter(MultiPartRequestParameterMap.UPLOAD_DIR, _uploadDir.getRoot().getPath());
		// With this set to "false", the first test expects the file directly in the folder root.
		portletContext.addInitParameter("org.evmevik.portletfaces.uploadDirUnique", "false");
		portletContext.addInitParameter(MultiPartRequestParameterMap.UPLOAD_MAX_SIZE, uploadMaxSize);
		MockActionRequest request = new MockActionRequest(PortletHosts.PORTAL_CONTEXT, portletContext);
		// Boundary "b": a plain field part, then a part with a filename, which makes it a file,
		// closed by "--b--".
		String body = "--b\r\nContent-Disposition: form-data; name=\"form:title\"\r\n\r\nHoliday\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"form:file\"; filename=\"packing.txt\"\r\n\r\n" + fileContent + "\r\n--b--\r\n";
		request.setContentType("multipart/form-data; boundary=b");
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return request;
	}

	private Map<?, ?> startAction(MockActionRequest request) {
		User user = Portal.model(User.class, "userId", 7L);
		Layout layout = Portal.model(Layout.class, "plid", 30L);
		Portlet portlet = Portal.model(Portlet.class, "portletId", "trips", "portletName", "trips");
		_facesContext = PortletHosts.startRequest(request, new MockActionResponse(), Portal.themeDisplay(1, user, layout), portlet);
		return _facesContext.getExternalContext().getRequestParameterMap();
	}

	@Test
	public void formFieldsGoToJsfAndTheFileIsWrittenOnce() throws Exception {
		// A limit of 1000 bytes; "raincoat" is 8, so the upload succeeds.
		Map<?, ?> parameters = startAction(multiPartRequest("1000", "raincoat"));
		assertTrue(parameters instanceof MultiPartRequestParameterMap);
		// Asking again returns the same map, and one file in the folder shows the body was not
		// stored twice.
		assertSame(parameters, _facesContext.getExternalContext().getRequestParameterMap());

		UIViewRoot root = _facesContext.getApplication().getViewHandler().createView(_facesContext, "/trips.xhtml");
		UIForm form = new UIForm();
		form.setId("form");
		root.getChildren().add(form);
		HtmlInputText title = new HtmlInputText();
		title.setId("title");
		form.getChildren().add(title);
		_facesContext.setViewRoot(root);
		// Decoding reads "form:title" from the parameter map, here filled from the multipart body.
		title.decode(_facesContext);
		assertEquals("Holiday", title.getSubmittedValue());

		// Uploaded files are keyed by the client id of their form field.
		File file = ((PortletFacesContextImpl) PortletFacesContext.getInstance()).getUploadedFilesMap().get("form:file");
		assertEquals(_uploadDir.getRoot(), file.getParentFile());
		assertEquals("raincoat", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(1, _uploadDir.getRoot().list().length);
	}

	@Test
	public void aFileOverTheSizeLimitFromAnExpressionFailsTheRequest() {
		MockActionRequest request = multiPartRequest("#{requestScope.maxUpload}", "raincoat and boots");
		// The size expression resolves to this attribute, 10 bytes, while "raincoat and boots" is
		// 18.
		request.setAttribute("maxUpload", 10);
		try {
			startAction(request);
			fail("the request went on without its fields and file");
		} catch (FacesException e) {
		}

		// A failed upload leaves neither a files-map attribute nor a file on disk.
		assertNull(request.getAttribute(MultiPartRequestParameterMap.JAVAX_FACES_UPLOADED_FILES_MAP));
		assertEquals(0, _uploadDir.getRoot().list().length);
	}

	@Test
	public void aNonMultiPartActionKeepsTheBridgeParameters() {
		// No multipart content type, so the bridge's own parameter map stays in place.
		MockActionRequest request = PortletHosts.newActionRequest();
		request.setParameter("form:title", "Holiday");
		Map<?, ?> parameters = startAction(request);

		assertFalse(parameters instanceof MultiPartRequestParameterMap);
		assertEquals("Holiday", parameters.get("form:title"));
	}
}
