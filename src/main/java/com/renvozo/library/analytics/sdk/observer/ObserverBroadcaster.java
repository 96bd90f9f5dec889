/*
 * Broadcasts calls made on one proxy object to every registered observer. getProxy builds the
 * proxy once, as a dynamic proxy for the interface named as the subclass's type argument. Each
 * call on the proxy enters ProxyHandler. Under the broadcaster's lock, ProxyHandler wraps the
 * reflective call for each observer in a ProxyClosure and passes it to
 * MethodAspect.hookMethodInvoke. addObserver takes the same lock, so registration and dispatch do
 * not interleave.
 */
package com.renvozo.library.analytics.sdk.observer;

import com.renvozo.boxxcam.aspect.MethodAspect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 可广播观察者的实现类
 */
public class ObserverBroadcaster<Observer> implements ObserverRegistry<Observer> {

    /**
     * Registration order is dispatch order, and addObserver rejects duplicates by equals.
     */
    protected final List<Observer> observers = new ArrayList<Observer>();
    /**
     * Volatile so the double-checked creation in getProxy publishes a fully built proxy to other
     * threads.
     */
    private volatile Observer proxy;

    public ObserverBroadcaster() {
    }

    @Override
    public int size() {
        return observers.size();
    }

    @Override
    public void addObserver(Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Observer getProxy() {
        if (proxy == null) {
            synchronized (this) {
                if (proxy == null) {
                    ProxyHandler handler = new ProxyHandler();
                    // Reads the first type argument of the generic superclass, so this must be a
                    // subclass such as new ObserverBroadcaster<ValueListener>() {} that names an
                    // interface; a plain instance has no ParameterizedType superclass and the cast
                    // fails.
                    Class[] ifs = {
                            (Class) ((ParameterizedType) getClass().getGenericSuperclass())
                                    .getActualTypeArguments()[0]
                    };
                    proxy = (Observer) Proxy.newProxyInstance(handler.getClass().getClassLoader(), ifs, handler);
                }
            }
        }
        return proxy;
    }

    static final Object invokeMethod(InvocationHandler handler, Method method, Object observer,
            Object[] args, JoinPoint joinPoint) throws IllegalAccessException, InvocationTargetException {
        return method.invoke(observer, args);
    }

    private static void initStaticParts() {
        Factory factory = new Factory("SubjectDelegate.java", ObserverBroadcaster.ProxyHandler.class);
        invokeStaticPart = factory.makeSJP("method-call",
                factory.makeMethodSig("181", "invoke", "java.lang.reflect.Method", "java.lang.Object:[Ljava.lang.Object;",
                        "arg0:arg1",
                        "java.lang.IllegalAccessException:java.lang.IllegalArgumentException:java.lang.reflect.InvocationTargetException",
                        "java.lang.Object"), 93);
    }

    /**
     * Its null initializer comes before the static block, so the block's assignment runs last and
     * is the value kept.
     */
    private static JoinPoint.StaticPart invokeStaticPart = null;

    static {
        initStaticParts();
    }

    class ProxyHandler implements InvocationHandler {

        ProxyHandler() {
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            synchronized (ObserverBroadcaster.this) {
                for (Observer observer : observers) {
                    // 每个观察者上的反射调用都交由切面执行
                    JoinPoint joinPoint = Factory.makeJP(invokeStaticPart, this, method, observer, args);
                    MethodAspect aspect = MethodAspect.getInstance();
                    // The element order must match the indexes ProxyClosure.run reads: handler,
                    // method, observer, args, join point.
                    Object[] state = {this, method, observer, args, joinPoint};
                    aspect.hookMethodInvoke(new ProxyClosure(state).linkClosureAndJoinPoint(4112));
                }
            }

            // Observer results are discarded, and the proxy call always returns null.
            return null;
        }
    }
}
