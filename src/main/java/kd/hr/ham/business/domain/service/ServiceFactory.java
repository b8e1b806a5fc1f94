/*
 * Maps a service interface to an implementation class by naming convention and creates it through
 * its no-argument constructor. Each instance is cached per interface class in a concurrent map, so
 * repeated getService calls for one class return the same object.
 */
package kd.hr.ham.business.domain.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：按接口创建实现，接口 x.y.IFoo（或 x.y.Foo）的实现为 x.y.impl.FooImpl，创建一次后复用
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>(32);

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // computeIfAbsent creates at most one instance per class; if create throws, nothing is
        // cached and the next call tries again.
        return (T) SERVICES.computeIfAbsent(clazz, ServiceFactory::create);
    }

    private static Object create(Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        boolean prefixed = simpleName.length() > 1 && simpleName.charAt(0) == 'I' && Character.isUpperCase(simpleName.charAt(1));
        String implName = clazz.getPackage().getName() + ".impl." + (prefixed ? simpleName.substring(1) : simpleName) + "Impl";
        try {
            return Class.forName(implName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service implementation " + implName, e);
        }
    }
}
