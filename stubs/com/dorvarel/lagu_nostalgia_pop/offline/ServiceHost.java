package com.dorvarel.lagu_nostalgia_pop.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android's host that Robolectric leaves out: it hands each service
 * intent that the app starts to the real service class, one instance a class as the system keeps
 * it, and lets a bind reach a service it created.
 */
public final class ServiceHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final Set<Class<?>> bound = new HashSet<Class<?>>();
	private int startId;

	/**
	 * A new host is a new process: it starts without the process-wide state of an earlier one.
	 */
	public ServiceHost()
	{
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(PlaylistManager.class, "currentPlaylist", null);
	}

	/**
	 * The running instance of a service class, created on first use; a bind to it gets its binder.
	 */
	public <T extends Service> T get(Class<T> type)
	{
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			ComponentName component = new ComponentName(app, type);
			IBinder binder = service.onBind(new Intent(app, type));
			if (binder != null)
				bound.add(type);
			shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
		}
		return type.cast(service);
	}

	/**
	 * Hands every service intent started so far to its service. Robolectric lists each bind among
	 * the started intents too: a bind here is a plain intent to a service that gives a binder, and
	 * is not a start.
	 */
	public void deliver() throws ClassNotFoundException
	{
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// An intent without an action to a class that gives a binder is skipped here as a
			// bind. Android would start the service with it.
			if (intent.getAction() == null && bound.contains(type))
				continue;
			get(type).onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Delivers the started intents and runs the main thread until done holds, for ten seconds at
	 * the most.
	 */
	public void runUntil(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for the app");
			Thread.sleep(10);
		}
	}
}
