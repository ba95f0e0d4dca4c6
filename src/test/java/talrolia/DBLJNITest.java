package talrolia;

import static org.junit.jupiter.api.Assertions.*;

import dalronia.RawDBLJNI;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.junit.jupiter.api.Test;

// libDBLJNI implements every native method of both classes
class DBLJNITest {

	@Test
	void every_native_method_links() throws Exception
	{
		for (Object jni : new Object[] { new DBLJNI(), new RawDBLJNI() }) {
			int natives = 0;
			for (Method m : jni.getClass().getDeclaredMethods()) {
				if (!Modifier.isNative(m.getModifiers()))
					continue;
				Object[] args = new Object[m.getParameterCount()];
				for (int i = 0; i < args.length; i++)
					args[i] = (m.getParameterTypes()[i] == int.class) ? -1 : null;
				// bad handles and null values give error codes, not crashes
				assertTrue(m.invoke(jni, args) instanceof Integer, m.getName());
				natives++;
			}
			// Each class declares exactly 19 native methods; adding or removing one changes this
			// count.
			assertEquals(19, natives);
		}
	}
}
