/*
 * Backs the liferay bean's service property: a bean name used as key is cast to String and handed
 * to the portal bean locator.
 */
package org.evmevik.liferayadapter;

import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Read-only map from a portal service's bean name to that service, looked up on each get.
 */
public class ServiceMap extends AbstractMap<String, Object> {

	@Override
	public Object get(Object beanName) {
		return PortalBeanLocatorUtil.locate((String) beanName);
	}

	/**
	 * Iteration, size and containsKey all see an empty map; only get reaches services.
	 */
	@Override
	public Set<Entry<String, Object>> entrySet() {
		return Collections.emptySet();
	}
}
