package com.alvanex;

public final class NamedLogger implements Logger {

	String className;

	NamedLogger(Class clss){
		
		// Only the class's fully qualified name is kept, such as
		// "com.fenvovan.service.SipService".
		className = clss.getName();
		
	}
	
	
}
