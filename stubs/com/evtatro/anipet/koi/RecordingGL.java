// Stand-in for the GPU: a GL10 that records each call (method name and arguments) and answers 0
// where a value is asked. It draws nothing.
package com.evtatro.anipet.koi;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL {

	/** Each call as its method name followed by its arguments. */
	public final List<List<Object>> calls = new ArrayList<>();

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				List<Object> call = new ArrayList<>();
				call.add(method.getName());
				if (args != null)
					call.addAll(Arrays.asList(args));
				calls.add(call);
				return method.getReturnType() == int.class ? 0 : null;
			});
}
