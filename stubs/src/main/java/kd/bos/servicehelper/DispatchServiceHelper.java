/* Stand-in for the Kingdee Cosmic platform (kd.bos): the host is not to be had, so this plain replacement lets the project run. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Calls a micro-service as the platform does: the app's ServiceFactory hands out the service by name,
 * and its public method of that name is invoked. The start of the stand-in:
 * main(cloudId appId serviceName methodName json...), each JSON argument parsed to the method's
 * parameter type (a String parameter may be given as plain text); prints the result as JSON.
 */
public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		Object service = getService(cloudId, appId, serviceName);
		try {
			return findMethod(service, methodName, params.length).invoke(service, params);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object getService(String cloudId, String appId, String serviceName) {
		try {
			Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory");
			return factory.getMethod("getService", String.class).invoke(null, serviceName);
		} catch (InvocationTargetException e) {
			throw (RuntimeException) e.getCause();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method findMethod(Object service, String methodName, int paramCount) {
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == paramCount) {
				return method;
			}
		}
		throw new IllegalArgumentException(service.getClass().getName() + "." + methodName + "/" + paramCount);
	}

	public static void main(String[] args) {
		if (args.length < 4) {
			System.err.println("usage: cloudId appId serviceName methodName json...");
			System.exit(2);
		}
		Object service = getService(args[0], args[1], args[2]);
		Type[] types = findMethod(service, args[3], args.length - 4).getGenericParameterTypes();
		Object[] params = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String arg = args[i + 4];
			params[i] = types[i] == String.class && !arg.startsWith("\"") ? arg : JSON.parseObject(arg, types[i]);
		}
		Object result = invokeBizService(args[0], args[1], args[2], args[3], params);
		System.out.println(result instanceof String ? result
				: JSON.toJSONString(result, SerializerFeature.WriteNonStringKeyAsString));
	}
}
