/*
 * Hands a JavaScript snippet to ICEfaces' JavascriptContext.addJavascriptCall through reflection,
 * so this class compiles and loads without ICEfaces. Any failure is only logged.
 */
package org.evmevik.portletfaces.component.util;

import java.lang.reflect.Method;

import javax.faces.context.FacesContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptContextUtil {

	private static final Logger logger = LoggerFactory.getLogger(JavaScriptContextUtil.class);

	public static void addFunction(FacesContext facesContext, String javaScriptMethod) {

		ClassLoader classLoader = JavaScriptContextUtil.class.getClassLoader();

		try {
			// Loaded through this class's own class loader. If ICEfaces is absent, the
			// ClassNotFoundException is caught below and logged.
			Class<?> javascriptContextClass = classLoader.loadClass("com.icesoft.faces.context.effects.JavascriptContext");

			Method method = javascriptContextClass.getMethod("addJavascriptCall", new Class[] { FacesContext.class, String.class });

			// The "; " suffix keeps successive snippets separate statements.
			String javaScript = javaScriptMethod + "; ";

			method.invoke(javascriptContextClass, new Object[] { facesContext, javaScript });
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
