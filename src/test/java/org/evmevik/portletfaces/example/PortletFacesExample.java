package org.evmevik.portletfaces.example;

import com.icesoft.faces.context.effects.JavascriptContext;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.User;
import com.liferay.portal.theme.ThemeDisplay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import javax.faces.context.FacesContext;

import org.evmevik.portletfaces.component.util.ICEInputRichTextUtil;
import org.evmevik.portletfaces.context.PortletFacesContext;
import org.evmevik.portletfaces.context.impl.PortletFacesContextImpl;
import org.evmevik.portletfaces.portal.Portal;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * A render request and a multipart action request of a portlet that uses the library, with
 * PortletHosts and the portal stand-in doing the hosts' part.
 */
public class PortletFacesExample {

	public static void main(String[] args) throws Exception {
		long companyId = 10112;
		User user = Portal.model(User.class, "userId", 10144L, "screenName", "joe");
		Group group = Portal.model(Group.class, "groupId", 10131L, "name", "Guest");
		// The layout's groupId matches the group added below, so the ThemeDisplay's scope group
		// 10131 can be found through the portal's group service.
		Layout layout = Portal.model(Layout.class, "plid", 10170L, "groupId", 10131L, "group", group);
		Portlet portlet = Portal.model(Portlet.class, "portletId", "trips_WAR_tripsportlet", "portletName", "trips");

		Portal portal = new Portal();
		portal.addGroup(group);
		portal.addUser(user);
		// Stored under "10112/en/your-request-processed-successfully"; a lookup for any other
		// company or locale gets the key itself back as the text.
		portal.addText(companyId, Locale.ENGLISH, "your-request-processed-successfully", "Your trip is saved.");
		ThemeDisplay themeDisplay = Portal.themeDisplay(companyId, user, layout);
		PortletFacesContext portletFacesContext = PortletFacesContext.getInstance();

		System.out.println("== render request");
		MockRenderRequest renderRequest = PortletHosts.newRenderRequest();
		renderRequest.addPreferredLocale(Locale.ENGLISH);
		FacesContext facesContext = PortletHosts.startRequest(renderRequest, new MockRenderResponse(PortletHosts.PORTAL_CONTEXT, renderRequest), themeDisplay, portlet);
		System.out.println("user id: " + portletFacesContext.getUserId());
		System.out.println("company id: " + portletFacesContext.getCompanyId());
		System.out.println("portlet namespace: " + portletFacesContext.getPortletNamespace());
		System.out.println("action URL: " + portletFacesContext.createActionURL());
		System.out.println("popup URL: " + portletFacesContext.createPopupUrl("/views/trip.xhtml"));
		portletFacesContext.addGlobalSuccessInfoMessage();
		// This is the first queued message; next() throws NoSuchElementException if the call above
		// queued none.
		System.out.println("message: " + facesContext.getMessages().next().getSummary());
		ICEInputRichTextUtil.addJavaScript("_trips_init", "_trips_change", "form:notes", "");
		System.out.println("ICEfaces script: " + JavascriptContext.getJavascriptCalls(facesContext));
		PortletHosts.endRequest(facesContext);

		System.out.println("== multipart action request");
		String boundary = "----trip";
		// The body has three parts, two plain fields and one file. Each part opens with "--" plus
		// the boundary, and the body closes with the boundary followed by "--".
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"form:title\"\r\n\r\nHoliday\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"form:place\"\r\n\r\nBergen\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"form:file\"; filename=\"packing.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nraincoat, boots\r\n"
				+ "--" + boundary + "--\r\n";
		MockActionRequest actionRequest = PortletHosts.newActionRequest();
		// The boundary here must equal the one used in the body, or the parts cannot be split.
		actionRequest.setContentType("multipart/form-data; boundary=" + boundary);
		actionRequest.setContent(body.getBytes(StandardCharsets.UTF_8));
		facesContext = PortletHosts.startRequest(actionRequest, new MockActionResponse(PortletHosts.PORTAL_CONTEXT), themeDisplay, portlet);
		Map<?, ?> parameters = facesContext.getExternalContext().getRequestParameterMap();
		System.out.println("form:title: " + parameters.get("form:title"));
		System.out.println("form:place: " + parameters.get("form:place"));
		// Uploaded files are read through the implementation class, keyed by the part's field name
		// rather than its file name.
		File file = ((PortletFacesContextImpl) portletFacesContext).getUploadedFilesMap().get("form:file");
		System.out.println("form:file: " + file);
		// This should print "raincoat, boots"; a missing map entry would leave file null and throw
		// here.
		System.out.println("form:file content: " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		PortletHosts.endRequest(facesContext);
	}
}
