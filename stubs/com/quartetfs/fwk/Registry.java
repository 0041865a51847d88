/*
 * Stand-in for the outside framework class of the same name, which cannot be had: written from its callers in src/main.
 */
package com.quartetfs.fwk;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Creates the implementations of the interfaces, found on the classpath by their {@link QuartetType} annotation.
 */
public class Registry {

	/** The package scanned for annotated classes. */
	protected static final String SCANNED_PACKAGE = "com";

	/** The implementation found for each interface. */
	protected static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

	/**
	 * @param intf an interface
	 * @return a new instance of the class annotated with {@link QuartetType} for that interface
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> intf) {
		return (T) BeanUtils.instantiateClass(IMPLEMENTATIONS.computeIfAbsent(intf, Registry::find));
	}

	protected static Class<?> find(Class<?> intf) {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(QuartetType.class));
		ClassLoader loader = Registry.class.getClassLoader();
		Set<BeanDefinition> candidates = scanner.findCandidateComponents(SCANNED_PACKAGE);
		for (BeanDefinition candidate : candidates) {
			Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), loader);
			if (type.getAnnotation(QuartetType.class).intf() == intf) {
				return type;
			}
		}
		throw new QuartetRuntimeException("No implementation of " + intf.getName() + " annotated with @QuartetType");
	}
}
