import gnu.jel.CompilationException;
import gnu.jel.CompiledExpression;
import gnu.jel.Evaluator;
import gnu.jel.Library;

/**
 * Orders entries by URL, then by count, so two entries with the same URL but different counts
 * compare unequal even though equals() says they are equal.
 */
public class SimpleLogEntry implements Comparable {

  public String url;
  public int count;
  public int decayCount;
  public static Class[] staticLib = new Class[1];
    static {
        try {
            staticLib[0] = Class.forName("java.lang.Math");
        } 
		catch (ClassNotFoundException e) {
        }
    }
    /**
     * The expression library resolves free names such as decayCount against instances of this
     * class, taken from the context array passed to evaluate.
     */
    public static Class[] dynamicLib = new Class[1];
    static {
        dynamicLib[0] = SimpleLogEntry.class;
   }

    public static Library lib = new Library(staticLib, dynamicLib, null, null, null);
    static {
        try  {
            // Marks random as state dependent so the compiler does not fold a call to it into a
            // constant at compile time.
            lib.markStateDependent("random", null);
        } catch (CompilationException cEx) {
            System.err.println("CompilationException: " + cEx);
        }
    }

    public static CompiledExpression expr_c = null;
    static {
        try {
            // Default decay step grows as e raised to decayCount: about 2.7 on the first pass,
            // about 7.4 on the second and about 20 on the third, truncated by intValue.
            expr_c = Evaluator.compile("exp(decayCount)", lib);
        } 
		catch (CompilationException ce) {
            System.err.print("---COMPILATION ERROR :");
            System.err.println( ce.getMessage() );
            System.err.print("                       ");
            System.err.println("exp(decayCount)");
            int column = ce.getColumn();
            // Pads past the 23 characters of the error prefix so the caret sits under the failing
            // column of the echoed expression.
            for(int i = 0; i < column + 23 - 1; i++) 
                System.err.print(' ');
            System.err.println('^');
        }
    }
    public Object[] context;

	/** Constructor which takes the URL and the initial count. */
	public SimpleLogEntry(String url, int count) {
		this.url = url;
		this.count = count;
		this.decayCount = 1;
		// The compiled expression reads its variables from this one-element array, so slot 0 must
		// hold this entry.
		this.context = new Object[1];
		this.context[0] = this;
	}

	/** Returns the URL. */
	public String getURL() {
		return url;
	}

	/** Returns the count. */
	public int getCount() {
		return count;
	}

	/** Increments the count by one. */
	public void increment() {
		count++;
	}


	/** Increments the count by the specified value. The decayCount is reset. */
	public void increment(int value) {
		count += value;
		// A fresh touch restarts the decay curve, so the next decay subtracts the first-step
		// amount again.
		decayCount = 1;
	}
	
	/** Decrements the count by one. */
	public void decrement() {
		count--;
	}


	/** Decrements the count by the specified value. */
	public void decrement(int value) {
		count -= value;
	}
	
	/** Changes the count to the supplied value. */
	public void setCount(int newCount) {
		count = newCount;
	}
	
	/** Replaces the URL of the entry. */
	public void setURL(String newURL) {
		url = newURL;
	}

	/** Returns this object as a string in the format: URL: count. */
	public String toString() {
		return url + ": " + count;
	}
	
	/**
	 * Replaces the shared compiled expression for every entry at once; on a compile error the
	 * previous expression stays in place and the exception is rethrown to the caller.
	 */
	public static void setDecayEquation(String newExpression) throws CompilationException {
        try 
		{
		    expr_c = Evaluator.compile(newExpression, lib);
        } 
		catch (CompilationException ce) 
		{
            System.err.print("---COMPILATION ERROR :");
            System.err.println( ce.getMessage() );
            System.err.print("                       ");
            System.err.println(newExpression);

            int column = ce.getColumn();
            for(int i = 0; i < column + 23 - 1; i++) 
			System.err.print(' ');
            System.err.println('^');
            throw ce;
        }
        
    }

	/** Decrements the count by the result of the decay equation, and increases the internal decayCount. */
	public void decay() {
	    // With no compiled expression, decay leaves both count and decayCount unchanged.
	    if (expr_c!=null)
            {
                try 
				{
                    // A result that is not a Number throws a ClassCastException, which is caught
                    // below, so the count is left as it was.
                    Number result = (Number) expr_c.evaluate(context);
                    if (result == null)
                    {
                        System.err.println("Error in evaluation: got back null!");
                    }
		    else
		    {
		        // Use the result; the count stops at the int minimum instead of wrapping around
                        this.count = (int)Math.max(Integer.MIN_VALUE, (long)this.count - result.intValue());
                        // decayCount only advances when a value was subtracted, so a failed
                        // evaluation does not move the curve forward.
                        decayCount++;
                    }
                } 
				catch (Throwable e) 
				{
                    System.err.println("Exception emerged from JEL compiled code (IT'S OK) :");
                    System.err.print(e);
                }
	    }
	}

	/** Return true if the urls are the same. */
	public boolean equals(Object o) {
		if (o instanceof SimpleLogEntry) {
			// Equality compares URLs only; comparing with a plain String matches on URL too, but
			// the String side will not say it equals the entry.
			if (url.equals(((SimpleLogEntry)o).getURL()))
				return true;
		}
		else if (o instanceof String)
			return url.equals(o);

		return false;
	}

	public int hashCode() {
		return url.hashCode();
	}

	/** Compares by URL first, then by count. */
	public int compareTo(Object o) {
		if (o instanceof SimpleLogEntry) {
			SimpleLogEntry sle = (SimpleLogEntry)o;
			if (url.equals(sle.getURL())) {
				if (count == sle.getCount()) return 0;
				if (count < sle.getCount()) return -1;
				return 1;
			}
			else return url.compareTo(sle.getURL());
		}
		// Anything that is not an entry sorts after this one.
		return -1;
	}
	
	public static void main(String[] args) {
	    
	    SimpleLogEntry sle = new SimpleLogEntry("http://test", 10000);
	    for (int i=0; i<100; i++) {
                sle.decay();
                System.out.println("Decay value: " + sle.getCount());
            }
	}

}
