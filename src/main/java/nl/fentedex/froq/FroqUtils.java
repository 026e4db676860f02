/*
 * Finds a public one-argument method named selector on the delegate whose parameter type accepts
 * the sender, and calls it with the sender; any failure is printed, not thrown.
 */
package nl.fentedex.froq;

import java.lang.reflect.Method;

public abstract class FroqUtils {

    
    public static void invokeDelegate(Object sender, Object delegate, String selector) {
    	try {
    		System.out.println("Class:"+delegate.getClass());
    		Method m = null;
    		for (Method candidate : delegate.getClass().getMethods())
    			if (candidate.getName().equals(selector) && candidate.getParameterTypes().length == 1 && candidate.getParameterTypes()[0].isInstance(sender))
    				m = candidate;
            // If no candidate matched, m is still null, so this throws NullPointerException, which
            // the catch reports like a missing selector.
            m.invoke(delegate, sender);
        } catch (Exception e) {
        	System.err.println("[err] Couldn't find selector "+selector+" on delegate "+delegate);
        	e.printStackTrace();
		} 
    	
    	    	
    }


}
