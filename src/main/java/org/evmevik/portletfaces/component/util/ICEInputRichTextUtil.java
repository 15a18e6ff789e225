/*
 * Registers two JavaScript functions that link a rich-text editor to a hidden field with the given
 * client id. One returns the field's value and the other stores new text in it. Both are passed to
 * JavaScriptContextUtil.addFunction under the namespaced names supplied.
 */
package org.evmevik.portletfaces.component.util;

import javax.faces.context.FacesContext;

public class ICEInputRichTextUtil {

	public static void addJavaScript(String namespacedInitMethod, String namespacedOnChangeMethod, String clientId, String value) {

		FacesContext facesContext = FacesContext.getCurrentInstance();
		StringBuilder javaScriptMethod = new StringBuilder();

		// Assigning through this['name'] creates a property named by the namespaced string, e.g.
		// this['ns_init'] = function () {...}.
		javaScriptMethod.append("this['");
		javaScriptMethod.append(namespacedInitMethod);
		javaScriptMethod.append("'] = function () {");
		javaScriptMethod.append("var hiddenField = document.getElementById('");
		javaScriptMethod.append(clientId);
		javaScriptMethod.append("');");
		javaScriptMethod.append("return hiddenField.value;");
		javaScriptMethod.append("}");

		JavaScriptContextUtil.addFunction(facesContext, javaScriptMethod.toString());

		// A fresh builder, so the second function is sent as its own call rather than appended to
		// the first.
		javaScriptMethod = new StringBuilder();

		javaScriptMethod.append("this['");
		javaScriptMethod.append(namespacedOnChangeMethod);
		javaScriptMethod.append("'] = function (text) {");
		javaScriptMethod.append("var hiddenField = document.getElementById('");
		javaScriptMethod.append(clientId);
		javaScriptMethod.append("');");
		javaScriptMethod.append("hiddenField.value = text;");
		javaScriptMethod.append("}");

		JavaScriptContextUtil.addFunction(facesContext, javaScriptMethod.toString());

	}

}
