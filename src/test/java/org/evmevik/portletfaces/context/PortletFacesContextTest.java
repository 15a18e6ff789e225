/*
 * Exercises PortletFacesContextImpl, taken from the static PortletFacesContext instance, against
 * an in-memory portal built with Portal and mock portlet requests and responses. Each test starts
 * one faces request through PortletHosts with a theme display for company 1, user 7 and a page
 * with plid 30 in group 20 that shows portlet instance "trips_INSTANCE_x1". It then calls the
 * context and checks what reaches the response, request, session, message queue or component tree.
 * The model fields are rebuilt for each test, setUp registers them with the portal and fills in
 * the display's URL paths, and tearDown always ends the request.
 */
package org.evmevik.portletfaces.context;

import static org.junit.Assert.*;

import com.icesoft.faces.context.effects.JavascriptContext;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.model.Portlet;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.Theme;
import com.liferay.portal.model.User;
import com.liferay.portal.theme.ThemeDisplay;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ListResourceBundle;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIForm;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.portlet.PortletMode;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;

import org.evmevik.liferayadapter.ServiceContext;
import org.evmevik.portletfaces.AuthorizationException;
import org.evmevik.portletfaces.PortletRuntimeException;
import org.evmevik.portletfaces.component.util.ICEInputRichTextUtil;
import org.evmevik.portletfaces.context.impl.PortletFacesContextImpl;
import org.evmevik.portletfaces.example.PortletHosts;
import org.evmevik.portletfaces.portal.Portal;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

public class PortletFacesContextTest {

	/**
	 * Company whose texts and ids the portal serves in these tests; the message test adds company
	 * 2 to show that texts are kept apart per company.
	 */
	private static final long COMPANY_ID = 1;

	private Portal _portal = new Portal();
	private Role _role = Portal.model(Role.class, "name", "Administrator");
	private User _user = Portal.model(User.class, "userId", 7L);
	/**
	 * A user group whose classPK 7 points at _user, which lets getGroupUser resolve to that user.
	 */
	private Group _group = Portal.model(Group.class, "groupId", 20L, "user", true, "classPK", 7L);
	private Theme _theme = Portal.model(Theme.class, "themeId", "classic");
	private Layout _layout = Portal.model(Layout.class, "plid", 30L, "groupId", 20L, "group", _group, "theme", _theme);
	/**
	 * The portlet id carries the instance suffix and the root id does not; the namespace, instance
	 * id and permission checks use the former.
	 */
	private Portlet _portlet = Portal.model(Portlet.class, "portletId", "trips_INSTANCE_x1", "rootPortletId", "trips", "portletName", "trips");
	private ThemeDisplay _themeDisplay;
	/**
	 * One context object serves all tests, since the instance is static; only the request started
	 * in each test differs.
	 */
	private PortletFacesContextImpl _context = (PortletFacesContextImpl) PortletFacesContext.getInstance();
	private FacesContext _facesContext;

	@Before
	public void setUp() {
		_portal.addGroup(_group);
		_portal.addUser(_user, _role);
		_themeDisplay = Portal.themeDisplay(COMPANY_ID, _user, _layout);
		_themeDisplay.setPortalURL("http://localhost:8080");
		_themeDisplay.setPathMain("/c");
		_themeDisplay.setPathThemeImages("/classic/images");
	}

	@After
	public void tearDown() {
		// _facesContext holds the last started request; ending it here keeps one test's request
		// out of the next.
		PortletHosts.endRequest(_facesContext);
	}

	private MockRenderResponse startRender(MockRenderRequest request) {
		// A mock render response needs both the portal context and the request.
		MockRenderResponse response = new MockRenderResponse(PortletHosts.PORTAL_CONTEXT, request);
		_facesContext = PortletHosts.startRequest(request, response, _themeDisplay, _portlet);
		return response;
	}

	private MockActionResponse startAction(MockActionRequest request) {
		MockActionResponse response = new MockActionResponse(PortletHosts.PORTAL_CONTEXT);
		_facesContext = PortletHosts.startRequest(request, response, _themeDisplay, _portlet);
		return response;
	}

	@Test
	public void richTextEditorQueuesTwoFunctionsInICEfaces() {
		startRender(PortletHosts.newRenderRequest());
		// Queues two functions by name that read and write the hidden field "form:notes".
		ICEInputRichTextUtil.addJavaScript("_p_init", "_p_change", "form:notes", "");
		// ICEfaces collects the queued calls for this faces context; the string is also the
		// failure message, so a mismatch shows it whole.
		String calls = JavascriptContext.getJavascriptCalls(_facesContext);
		assertTrue(calls, calls.contains("this['_p_init'] = function () {var hiddenField = document.getElementById('form:notes');return hiddenField.value;}; "));
		assertTrue(calls, calls.contains("this['_p_change'] = function (text) {var hiddenField = document.getElementById('form:notes');hiddenField.value = text;}; "));
	}

	@Test
	public void messagesTakeThePortalTextsOfTheCompany() {
		_portal.addText(COMPANY_ID, Locale.ENGLISH, "your-request-processed-successfully", "Saved.");
		_portal.addText(COMPANY_ID, Locale.ENGLISH, "an-unexpected-error-occurred", "Failed.");
		_portal.addText(COMPANY_ID, Locale.ENGLISH, "trip-x-is-full", "Trip {0} is full.");
		// Same key under company 2, which the request's company 1 must not see.
		_portal.addText(2, Locale.ENGLISH, "trip-x-is-full", "Full at the other company");
		startRender(PortletHosts.newRenderRequest());

		// Global messages carry a null client id, so they are read back through getMessages(null).
		_context.addGlobalSuccessInfoMessage();
		_context.addGlobalUnexpectedErrorMessage();
		_context.addComponentErrorMessage("form:trip", "trip-x-is-full", "Bergen");

		Iterator<FacesMessage> global = _context.getMessages(null);
		// Global messages come back in the order added: info first, then error.
		assertMessage(FacesMessage.SEVERITY_INFO, "Saved.", global.next());
		assertMessage(FacesMessage.SEVERITY_ERROR, "Failed.", global.next());
		assertFalse(global.hasNext());
		Iterator<FacesMessage> trip = _context.getMessages("form:trip");
		// The company 1 pattern gets "Bergen" in place of {0}.
		assertMessage(FacesMessage.SEVERITY_ERROR, "Trip Bergen is full.", trip.next());
		assertFalse(trip.hasNext());
		// The explicit company id picks company 2's text; it has no placeholder, so "Oslo" does
		// not appear.
		assertEquals("Full at the other company", _context.getMessage(2, Locale.ENGLISH, "trip-x-is-full", "Oslo"));
	}

	/**
	 * Summary and detail are both checked, since the context puts the same text in each.
	 */
	private static void assertMessage(FacesMessage.Severity severity, String text, FacesMessage message) {
		assertEquals(severity, message.getSeverity());
		assertEquals(text, message.getSummary());
		assertEquals(text, message.getDetail());
	}

	/**
	 * Public and static so that ResourceBundle.getBundle can load it by its binary class name,
	 * which setMessageBundle receives from Texts.class.getName().
	 */
	public static class Texts extends ListResourceBundle {
		protected Object[][] getContents() {
			return new Object[][] { { "trip-x-booked", "Trip {0} booked" } };
		}
	}

	@Test
	public void messagesWithoutPortalTextComeFromTheMessageBundleElseTheKey() {
		startRender(PortletHosts.newRenderRequest());
		// No portal text exists for these keys, so lookup falls through to the JSF message bundle
		// set here.
		_facesContext.getApplication().setMessageBundle(Texts.class.getName());
		assertEquals("Trip Bergen booked", _context.getMessage("trip-x-booked", "Bergen"));
		// Without arguments the pattern is returned unformatted, placeholder included.
		assertEquals("Trip {0} booked", _context.getMessage("trip-x-booked"));
		// Found in neither place, the key itself is returned.
		assertEquals("no-such-key", _context.getMessage("no-such-key"));
	}

	@Test
	public void portletUrlsAndNamespace() {
		startRender(PortletHosts.newRenderRequest());
		// The namespace is the full portlet instance id with an underscore on each side.
		assertEquals("_trips_INSTANCE_x1_", _context.getPortletNamespace());
		// The mock URLs name their type in their string form, which tells action and render URLs
		// apart.
		assertTrue(_context.createActionURL().toString().contains("urlType=action"));
		assertTrue(_context.createRenderURL().toString().contains("urlType=render"));
		// The view id travels in the bridge's default-view parameter for view mode, so the popup
		// opens on /trip.xhtml in the pop_up state.
		PortletURL popup = _context.createPopupUrl("/trip.xhtml");
		assertEquals(new WindowState("pop_up"), popup.getWindowState());
		assertEquals(PortletMode.VIEW, popup.getPortletMode());
		assertEquals("/trip.xhtml", popup.getParameterMap().get("javax.portlet.faces.defaultViewId.view")[0]);
	}

	@Test
	public void portletModeAndWindowState() {
		MockActionRequest request = PortletHosts.newActionRequest();
		// Set on the request before the start, so the context reads it as the current state.
		request.setWindowState(WindowState.MAXIMIZED);
		MockActionResponse response = startAction(request);
		assertTrue(_context.isWindowMaximized());
		assertFalse(_context.isWindowNormal());

		// Mode and state changes are written to the action response, where they are checked.
		_context.setPortletMode(PortletMode.EDIT);
		_context.setWindowStateToNormal();
		assertEquals(PortletMode.EDIT, response.getPortletMode());
		assertEquals(WindowState.NORMAL, response.getWindowState());
		_context.setWindowStateToMaximized();
		assertEquals(WindowState.MAXIMIZED, response.getWindowState());
		try {
			// A state the mock portal context does not offer is rejected with
			// PortletRuntimeException.
			_context.setWindowState(new WindowState("detached"));
			fail("a window state the portal lacks");
		} catch (PortletRuntimeException e) {
		}
	}

	@Test
	public void portletPreferencesAndTheirDefaults() throws Exception {
		MockRenderRequest request = PortletHosts.newRenderRequest();
		MockPortletPreferences preferences = new MockPortletPreferences();
		// Multi-valued preference; the readers take only its first value, "3".
		preferences.setValues("columns", new String[] { "3", "4" });
		// Upper case still reads as true because the boolean parse ignores case.
		preferences.setValue("public", "TRUE");
		// Neither numeric nor boolean, so the typed readers below fall back to their defaults.
		preferences.setValue("size", "big");
		request.setPreferences(preferences);
		startRender(request);

		// The context hands out the request's own preferences object.
		assertSame(preferences, _context.getPortletPreferences());
		assertEquals("3", _context.getPortletPreferenceMap().get("columns"));
		assertEquals(3, _context.getPortletPreferenceAsInt("columns", 1));
		assertEquals(3, _context.getPortletPreferenceAsShort("columns", (short) 1));
		assertTrue(_context.getPortletPreferenceAsBool("public", false));
		assertEquals("big", _context.getPortletPreferenceAsString("size", null));
		// A missing preference yields the given default.
		assertEquals("none", _context.getPortletPreference("missing", "none"));
		assertEquals(5, _context.getPortletPreferenceAsInt("size", 5));
		assertEquals(5, _context.getPortletPreferenceAsShort("size", (short) 5));
		// The default true wins here, which shows "big" was not read as false.
		assertTrue(_context.getPortletPreferenceAsBool("size", true));
	}

	@Test
	public void requestData() {
		MockRenderRequest request = PortletHosts.newRenderRequest();
		request.setParameter("tripId", "42");
		request.setParameter("booked", "true");
		request.setParameter("name", "Bergen");
		request.setAttribute("javax.portlet.request", request);
		// A forwarded query string holding a repeated name, a name without "=", a value containing
		// "=" and an empty value.
		request.setAttribute("javax.servlet.forward.query_string", "a=1&b&c=x=y&d=&a=2");
		startRender(request);

		// Request attributes are written through to the portlet request itself.
		_context.setRequestAttribute("trip", "Bergen");
		assertEquals("Bergen", request.getAttribute("trip"));
		assertEquals("Bergen", _context.getRequestAttribute("trip"));
		assertEquals("42", _context.getRequestParameter("tripId"));
		assertEquals("42", _context.getRequestParameterFromMap("tripId"));
		assertEquals(42, _context.getRequestParameterAsInt("tripId", 0));
		assertEquals(42L, _context.getRequestParameterAsLong("tripId", 0));
		assertTrue(_context.getRequestParameterAsBool("booked", false));
		// Non-numeric text falls back to the given default for int and long alike.
		assertEquals(7, _context.getRequestParameterAsInt("name", 7));
		assertEquals(7L, _context.getRequestParameterAsLong("name", 7));
		assertEquals("a=1&b&c=x=y&d=&a=2", _context.getRequestQueryString());
		// Of the two values of a, the first wins.
		assertEquals("1", _context.getRequestQueryStringParameter("a"));
		// A name without "=" has no value and gives null, unlike d, whose empty value gives an
		// empty string.
		assertNull(_context.getRequestQueryStringParameter("b"));
		// Only the first "=" splits name from value, so c keeps "x=y".
		assertEquals("x=y", _context.getRequestQueryStringParameter("c"));
		assertEquals("", _context.getRequestQueryStringParameter("d"));
		// A render request carries no upload, so there is no files map.
		assertNull(_context.getUploadedFilesMap());
	}

	@Test
	public void sessionAttributesArePortletOrApplicationScoped() {
		MockRenderRequest request = PortletHosts.newRenderRequest();
		startRender(request);
		// Nothing has been stored yet, so the portlet-scoped read gives null.
		assertNull(_context.getSessionAttribute("cart"));
		_context.setSessionAttribute("cart", "portlet");
		// The same name goes into both scopes; neither value overwrites the other.
		_context.setSessionSharedAttribute("cart", "application");

		// The plain setter uses portlet scope and the shared setter application scope of the same
		// session.
		assertEquals("portlet", request.getPortletSession().getAttribute("cart", PortletSession.PORTLET_SCOPE));
		assertEquals("application", request.getPortletSession().getAttribute("cart", PortletSession.APPLICATION_SCOPE));
		assertEquals("portlet", _context.getSessionAttribute("cart"));
		assertEquals("application", _context.getSessionSharedAttribute("cart"));
	}

	@Test
	public void portalContextThroughTheLiferayBean() {
		// Registered by name with the portal and read back later through the service map.
		_portal.addBean("tripService", "the trip service");
		MockRenderRequest request = PortletHosts.newRenderRequest();
		// Read by the ServiceContext built below; addCommunityPermissions is left out, so it stays
		// false.
		request.setParameter("addGuestPermissions", "true");
		request.setParameter("guestPermissions", new String[] { "VIEW" });
		startRender(request);

		assertEquals(COMPANY_ID, _context.getCompanyId());
		assertSame(_user, _context.getUser());
		assertEquals(7, _context.getUserId());
		// Group 20 belongs to user 7, so the group user is _user itself.
		assertSame(_user, _context.getGroupUser());
		assertSame(_layout, _context.getLayout());
		// The host group is the layout's group 20.
		assertEquals(20, _context.getHostGroupId());
		assertEquals(30, _context.getPlid());
		assertEquals(30, _context.getThemeDisplay().getPlid());
		// The instance id keeps the "_INSTANCE_x1" suffix; the root id drops it.
		assertEquals("trips_INSTANCE_x1", _context.getPortletInstanceId());
		assertEquals("trips", _context.getPortletRootId());
		assertSame(_theme, _context.getTheme());
		assertEquals("http://localhost:8080", _context.getPortalURL());
		assertEquals("/classic/images", _context.getThemeImagesURL());
		// Built from the portal URL, the main path "/c" and the fixed suffix.
		assertEquals("http://localhost:8080/c/document_library", _context.getDocumentLibraryURL());
		assertEquals("http://localhost:8080/c/image_gallery", _context.getImageGalleryURL());
		assertEquals("the trip service", _context.getLiferayServiceMap().get("tripService"));
		// The wrapper returns the very checker the theme display held.
		assertSame(_themeDisplay.getPermissionChecker(), _context.getPermissionChecker().getPermissionChecker());

		ServiceContext serviceContext = _context.getServiceContext("Trip");
		assertEquals(COMPANY_ID, serviceContext.getCompanyId());
		assertEquals(20, serviceContext.getScopeGroupId());
		assertEquals(7, serviceContext.getUserId());
		assertTrue(serviceContext.getAddGuestPermissions());
		assertFalse(serviceContext.getAddCommunityPermissions());
		assertArrayEquals(new String[] { "VIEW" }, serviceContext.getGuestPermissions());
		assertEquals("Trip", serviceContext.getAttribute("className"));
	}

	@Test
	public void permissionsAndRoles() throws Exception {
		// Grants ADD_TRIP to user 7 on page 30 for the full instance id, which is what the check
		// uses.
		_portal.grantPortletPermission(7, 30, "trips_INSTANCE_x1", "ADD_TRIP");
		MockRenderRequest request = PortletHosts.newRenderRequest();
		// Container roles and the remote user live on the portlet request, apart from the portal
		// roles given in setUp.
		request.addUserRole("power-user");
		request.setRemoteUser("joe");
		startRender(request);

		assertTrue(_context.userHasPortletPermission("ADD_TRIP"));
		// Returns normally for a granted permission; a denied one throws AuthorizationException
		// below.
		_context.checkUserPortletPermission("ADD_TRIP");
		assertFalse(_context.userHasPortletPermission("DELETE_TRIP"));
		try {
			_context.checkUserPortletPermission("DELETE_TRIP");
			fail("a denied permission");
		} catch (AuthorizationException e) {
		}
		// Portal roles come from the role registered with _user in setUp.
		assertSame(_role, _context.getUserRoles().get(0));
		assertTrue(_context.userHasRole("Administrator"));
		// Portal role names are matched case-sensitively.
		assertFalse(_context.userHasRole("administrator"));
		// isUserInRole asks the portlet container's roles, not the portal's.
		assertTrue(_context.isUserInRole("power-user"));
		assertEquals("joe", _context.getRemoteUser());
	}

	@Test
	public void eachRequestSeesItsOwnLiferayBean() {
		startRender(PortletHosts.newRenderRequest());
		assertEquals(7, _context.getUserId());
		// Ends the first request explicitly; tearDown then ends the second.
		PortletHosts.endRequest(_facesContext);

		_themeDisplay = Portal.themeDisplay(COMPANY_ID, Portal.model(User.class, "userId", 8L), _layout);
		startRender(PortletHosts.newRenderRequest());
		// User 8 shows that the second request built a fresh liferay bean rather than reusing the
		// first request's.
		assertEquals(8, _context.getUserId());
	}

	@Test
	public void viewHelpers() {
		startRender(PortletHosts.newRenderRequest());
		UIViewRoot root = _facesContext.getApplication().getViewHandler().createView(_facesContext, "/trips.xhtml");
		// The view root's locale takes precedence over the request's.
		root.setLocale(Locale.GERMAN);
		UIForm form = new UIForm();
		form.setId("form");
		root.getChildren().add(form);
		UIInput trip = new UIInput();
		trip.setId("trip");
		// Only trip is immediate, so only its message is cleared below.
		trip.setImmediate(true);
		form.getChildren().add(trip);
		UIInput note = new UIInput();
		note.setId("note");
		form.getChildren().add(note);
		_context.setViewRoot(root);

		assertEquals(Locale.GERMAN, _context.getLocale());
		// The partial id "trip" matches the client id "form:trip" by suffix.
		assertSame(trip, _context.matchComponentInViewRoot("trip"));
		// The search starts with the given component itself.
		assertSame(form, _context.matchComponentInHierarchy(form, "form"));
		assertNull(_context.matchComponentInHierarchy(form, "nothing"));
		assertSame(form, _context.getParentForm(note));

		_context.addMessage("form:trip", new FacesMessage("trip"));
		_context.addMessage("form:note", new FacesMessage("note"));
		_context.removeMessagesForImmediateComponents();
		// The immediate trip lost its message while note kept its own, which is removed next by
		// client id.
		assertFalse(_context.getMessages("form:trip").hasNext());
		_context.removeMessages("form:note");
		assertFalse(_context.getMessages().hasNext());

		// Partial id "form" finds the form and clears its children.
		_context.removeChildrenFromComponentTree("form");
		assertEquals(0, form.getChildCount());
		// note is put back so that its parent form can be found and removed from the root.
		form.getChildren().add(note);
		_context.removeParentFormFromComponentTree(note);
		assertEquals(0, root.getChildCount());

		_context.resetView();
		// A new root for the same view id replaces the old one, and rendering is requested.
		assertNotSame(root, _context.getViewRoot());
		assertEquals("/trips.xhtml", _context.getViewRoot().getViewId());
		assertTrue(_facesContext.getRenderResponse());

		PhaseListener listener = new PhaseListener() {
			public void afterPhase(PhaseEvent event) {
			}

			public void beforePhase(PhaseEvent event) {
			}

			public PhaseId getPhaseId() {
				return PhaseId.RENDER_RESPONSE;
			}
		};
		_context.registerPhaseListener(listener);
		// The default lifecycle is shared, so the listener is removed again to leave other tests
		// unaffected.
		assertTrue(Arrays.asList(PortletHosts.getLifecycle().getPhaseListeners()).contains(listener));
		PortletHosts.getLifecycle().removePhaseListener(listener);
	}

	@Test
	public void portletEnvironment() {
		MockRenderRequest request = PortletHosts.newRenderRequest();
		MockRenderResponse response = startRender(request);

		// The name comes from the Portlet model, "trips", not from the instance id.
		assertEquals("trips", _context.getPortletName());
		assertSame(PortletHosts.PORTAL_CONTEXT, _context.getPortalContext());
		assertSame(PortletHosts.PORTLET_CONTEXT, _context.getPortletContext());
		assertSame(request, _context.getPortletRequest());
		// The same request is offered by both the generic and the render-specific accessors.
		assertSame(request, _context.getPortletRenderRequest());
		assertSame(response, _context.getPortletResponse());
		assertSame(response, _context.getPortletRenderResponse());
		assertSame(request.getPortletSession(), _context.getPortletSession());
	}
}
