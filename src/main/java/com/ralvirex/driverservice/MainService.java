/*
 * Java peer for a managed MainService type hosted by the Mono for Android runtime. The static
 * block registers the exported GetBinder and Shutdown methods, and the constructors activate the
 * managed instance. getBinder and shutdown delegate to native methods backed by that instance.
 */
package com.ralvirex.driverservice;

public class MainService
	extends
		java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods = 
			"n_GetBinder:()Lcom/ralvirex/driverservice/IRalvirexService;:__export__\n" +
			"n_Shutdown:()V:__export__\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Ralvirex.Driverservice.MainService, DriverService", MainService.class, __md_methods);
	}


	public MainService ()
	{
		super ();
		// Activation runs only when this exact class is constructed, so a subclass does not
		// activate this type's managed instance here.
		if (getClass () == MainService.class)
			mono.android.TypeManager.Activate ("Com.Ralvirex.Driverservice.MainService, DriverService", "", this, new java.lang.Object[] {  });
	}

	public MainService (android.content.Context p0)
	{
		super ();
		if (getClass () == MainService.class)
			mono.android.TypeManager.Activate ("Com.Ralvirex.Driverservice.MainService, DriverService", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public com.ralvirex.driverservice.IRalvirexService getBinder ()
	{
		return n_GetBinder ();
	}

	private native com.ralvirex.driverservice.IRalvirexService n_GetBinder ();


	public void shutdown ()
	{
		n_Shutdown ();
	}

	private native void n_Shutdown ();

	/**
	 * The list is created lazily and cleared on request; holding objects in it keeps them
	 * reachable from Java.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
