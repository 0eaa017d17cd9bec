/*
 * Splits a frame string into its parts only when parseTracePoint is called; until then every
 * getter returns null and the class type is Other.
 */
package com.me.apminsight.client.api.parser.data;

/**
 * A stack frame without its "at " prefix, for example "a.b.C.m(C.java:5)", split into package
 * "a.b", class "C", method "m" and line 5. A frame with no line ("Native Method", "Unknown
 * Source") has a null line number; a class with no package has a null package name.
 */
public class TracePointDetails
{

	/**
	 * The kind of the frame's class, read from its name: a class named ...Exception, or Throwable
	 * itself (whose frames open every exception being built), is Exception; a class named ...Error
	 * is Error; any other class is Other.
	 */
	public enum TraceClassType
	{
		Exception,
		Error,
		Other
	}

	private String tracePoint;

	private String packageName;

	private String className;

	private String methodName;

	private Integer lineNumber;

	private TraceClassType classType = TraceClassType.Other;

	public TracePointDetails(String tracePoint)
	{

		this.tracePoint = tracePoint;
	}

	public void parseTracePoint()
	{

		int open = tracePoint.indexOf('(');
		String qualifiedMethod = (open != -1) ? tracePoint.substring(0, open) : tracePoint;

		int methodDot = qualifiedMethod.lastIndexOf('.');
		// With no dot there is no class, so everything stays null and the type stays Other.
		if(methodDot == -1)
		{

			return;
		}
		methodName = qualifiedMethod.substring(methodDot + 1);

		String qualifiedClass = qualifiedMethod.substring(0, methodDot);
		int classDot = qualifiedClass.lastIndexOf('.');
		// With no dot left, classDot is -1 and the whole string is the class: "C.m(C.java:5)"
		// gives class C and a null package.
		className = qualifiedClass.substring(classDot + 1);
		packageName = (classDot != -1) ? qualifiedClass.substring(0, classDot) : null;

		// The line is the number after the last ':' inside the parentheses, as in "(C.java:5)".
		int colon = tracePoint.lastIndexOf(':');
		int close = tracePoint.lastIndexOf(')');
		// For "a.b.C.m(C.java:5)", open is 7, colon 14 and close 16, so the number read is 5;
		// "(Native Method)" has no colon and keeps a null line.
		if(open != -1 && colon > open && close > colon)
		{

			try
			{

				lineNumber = Integer.valueOf(tracePoint.substring(colon + 1, close).trim());
			}
			catch(NumberFormatException e)
			{

				// Text that is not a number, as in "(C.java:x)", leaves no line number.
				lineNumber = null;
			}
		}

		// Matches the simple class name only; "Throwable" has to match exactly.
		if(className.endsWith("Exception") || className.equals("Throwable"))
		{

			classType = TraceClassType.Exception;
		}
		else if(className.endsWith("Error"))
		{

			classType = TraceClassType.Error;
		}
	}

	public Integer getLineNumber()
	{

		return lineNumber;
	}

	public String getPackageName()
	{

		return packageName;
	}

	public String getClassName()
	{

		return className;
	}

	public String getMethodName()
	{

		return methodName;
	}

	public TraceClassType getClassType()
	{

		return classType;
	}

}
