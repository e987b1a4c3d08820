/*
 * Resolves layouts and view ids in one of two modes, chosen by ClientConfig's usesAndroidResources
 * flag: through the app's packaged Android resources, or through BaseLayout classes built in code
 * with ids drawn at random and kept per name. Code-built layouts receive this manager in their
 * constructor, so they can call generateId while building views. getId and findViewByName later
 * look those names up in the same map, so in code mode an id is found only after generateId has
 * stored it.
 */
package com.garbero.android.ui.resources;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.layout.BaseLayout;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Hard-coded manager of UI resources.
 * <p>
 * This resource manager provides :
 * <ul>
 * <li>Resource identifiers generated at runtime</li>
 * <li>Ability to get layouts of UI</li>
 * </ul>
 * This class is NOT thread-safe.
 */
public final class ResourceManager {

	private static final String TAG = ResourceManager.class.getSimpleName( );

	private final Context context;

	private final Resources resources;

	private final Random random;

	/**
	 * Name-to-id table, filled only by generateId and read by getId; it lives with this instance,
	 * so each manager keeps its own ids.
	 */
	private final Map< String, Integer > identifiers;

	public ResourceManager( final Context context )
	{
		if ( context == null )
			throw new IllegalArgumentException( "Context must not be null" );
		this.context = context;
		this.resources = context.getResources( );
		this.random = new Random( );
		this.identifiers = new HashMap< String, Integer >( );
	}

	public int generateId( final String name )
	{
		if ( name == null || name.length( ) == 0 )
			throw new IllegalArgumentException( "Name cannot be null or empty" );
		Integer id = identifiers.get( name );
		if ( id == null )
		{
			// Draws a value from 0 to Integer.MAX_VALUE - 2 and stores it on the first request, so
			// later calls with the same name return it unchanged.
			id = Math.abs( random.nextInt( Integer.MAX_VALUE - 1 ) );
			identifiers.put( name, id );
		}
		return id;
	}

	public View getLayoutView( final String layout )
	{
		if ( layout == null || layout.length( ) == 0 )
			throw new IllegalArgumentException( "Layout name must not be null or empty" );
		if ( ClientConfig.get( ).usesAndroidResources( ) )
		{
			// The name must match a packaged layout resource; a zero id from getIdentifier means
			// no match and yields null rather than an exception.
			final int layoutId = resources.getIdentifier( layout, "layout", context.getPackageName( ) );
			if ( layoutId > 0 )
			{
				final LayoutInflater li = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				return li.inflate( layoutId, null );
			}
			return null;
		}
		else
			return createLayoutFromCode( layout );
	}

	private View createLayoutFromCode( final String layout )
	{
		final String layoutPackage = getClass( ).getPackage( ).getName( ) + ".layout";
		// The class must sit in the layout subpackage next to this class and be named from the
		// converted layout name plus a Layout suffix.
		final String layoutClassName = layoutPackage + "." + Strings.underscoresToCamelCase( layout ) + "Layout";
		try
		{
			final Class< ? > layoutClass = Class.forName( layoutClassName );
			// Calls the first public constructor with the context and this manager, so each layout
			// class needs a public (Context, ResourceManager) constructor.
			final Constructor< ? > layoutCtor = layoutClass.getConstructors( )[ 0 ];
			final BaseLayout layoutObj = ( BaseLayout ) layoutCtor.newInstance( context, this );
			return layoutObj.getContentView( );
		}
		catch ( final SecurityException e )
		{
			logLayoutException( layoutClassName, e );
		}
		catch ( final IllegalArgumentException e )
		{
			logLayoutException( layoutClassName, e );
		}
		catch ( final ClassNotFoundException e )
		{
			logLayoutException( layoutClassName, e );
		}
		catch ( final InstantiationException e )
		{
			logLayoutException( layoutClassName, e );
		}
		catch ( final IllegalAccessException e )
		{
			logLayoutException( layoutClassName, e );
		}
		catch ( final InvocationTargetException e )
		{
			logLayoutException( layoutClassName, e );
		}
		// Reached only after a caught failure has been logged, so callers get null here as well as
		// when no Android layout matches.
		return null;
	}

	private void logLayoutException( final String layout, final Exception e )
	{
		LibLog.e( TAG, e.getClass( ).getSimpleName( ) + " while creating layout '" + layout + "'", e );
	}

	public int getId( final String name )
	{
		if ( name == null || name.length( ) == 0 )
			throw new IllegalArgumentException( "Name must be not null or empty" );
		if ( ClientConfig.get( ).usesAndroidResources( ) )
			return resources.getIdentifier( name, "id", context.getPackageName( ) );
		// In code mode, a name never passed to generateId gives 0, which findViewByName treats as
		// not found.
		final Integer id = identifiers.get( name );
		return id != null ? id.intValue( ) : 0;
	}

	public View findViewByName( final View parent, final String viewName )
	{
		if ( viewName == null || viewName.length( ) == 0 )
			return null;
		final int viewId = getId( viewName );
		if ( viewId <= 0 )
			return null;
		return parent.findViewById( viewId );
	}
}
