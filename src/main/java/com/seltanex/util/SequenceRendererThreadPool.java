/*
 * Hands out SequenceRenderer instances against a caller's library card object and takes them back,
 * in one of two modes chosen by setCapacity, which must run before any checkout. With a positive
 * capacity, a fixed set of renderers is started up front, and the parallel renderers and
 * libraryCards arrays record which card holds each slot, guarded by the libraryCards lock. With
 * -1, renderers stays null, every checkout starts a new renderer tracked in two maps from card to
 * renderer and back, and a return calls finish on it.
 */
package com.seltanex.util;

import com.seltanex.render.SequenceRenderer;

import java.util.HashMap;

public class SequenceRendererThreadPool
{
    /**
     * Slot i of renderers belongs to whatever card sits in slot i of libraryCards; a null card
     * marks the slot free.
     */
    private static SequenceRenderer[] renderers = null;
    private static Object[] libraryCards = null;
    
    // -1 for creating new threads every time
    public static void setCapacity( int capacity )
    {
        if( capacity == -1 )
        {
            map = new HashMap<Object,SequenceRenderer>();
            map2 = new HashMap<SequenceRenderer,Object>();
            return;
        }
        
        renderers = new SequenceRenderer[ capacity ];
        libraryCards = new Object[ capacity ];
        for( int i = 0; i < capacity; i++ )
        {
            renderers[ i ] = new SequenceRenderer();
            renderers[ i ].setStartSequence( false );
            renderers[ i ].start();
            
            libraryCards[ i ] = null;
        }
    }
    
    public static int available()
    {
        // -1 tells callers the pool is in create-per-checkout mode, where there is no fixed count.
        if( renderers == null ) return -1;
        
        int count = 0;
        
        synchronized( libraryCards )
        {
            for( Object card : libraryCards )
            {
                if( card == null ) count++;
            }
        }
        
        return count;
    }
    
    public static void printCheckoutList()
    {
        if( renderers == null ) return;
        
        synchronized( libraryCards )
        {
            for( Object card : libraryCards )
            {
                if( card != null ) System.out.println( "\t" + card.toString() );
            }
        }
    }
    
    private static HashMap<Object,SequenceRenderer> map;
    private static HashMap<SequenceRenderer,Object> map2;
    
    public static SequenceRenderer checkOutThread( Object libraryCard )
    {
        if( renderers == null )
        {
            SequenceRenderer r = new SequenceRenderer();
            
            // In this mode cards are matched by equals and hashCode, while the pool mode below
            // matches them by identity.
            if( map.containsKey( libraryCard ) )
            {
                throw new IllegalArgumentException( "The same library card cannot be used to check out two different Sequence Renderers" );
            }
            
            map.put( libraryCard, r );
            map2.put( r, libraryCard );
            
            r.setStartSequence( false );
            r.start();
            
            return r;
        }
        
        synchronized( libraryCards )
        {
            for( int i = 0; i < libraryCards.length; i++ )
            {
                // a card that already holds a renderer gets the same one back
                if( libraryCards[ i ] == libraryCard ) return renderers[ i ];
            }
            
            for( int i = 0; i < libraryCards.length; i++ )
            {
                
                if( libraryCards[ i ] == null )
                {
                    libraryCards[ i ] = libraryCard;
                    return renderers[ i ];
                }
            }
        }
        
        // All slots are held by other cards, so the caller gets null rather than waiting.
        return null;
    }
    
    public static void returnThread( Object libraryCard )
    {
        if( renderers == null )
        {
            if( map.containsKey( libraryCard ) )
            {
                SequenceRenderer r = map.get( libraryCard );
                r.finish();
                
                map.remove( libraryCard );
                map2.remove( r );
            }
            
            return;
        }
        
        synchronized( libraryCards )
        {
            for( int i = 0; i < libraryCards.length; i++ )
            {
                if( libraryCards[ i ] == libraryCard )
                {
                    libraryCards[ i ] = null;
                    // The renderer has rendering turned off and its repeat listener cleared but is
                    // not finished, so it stays in the pool for the next card.
                    renderers[ i ].setRender( false );
                    renderers[ i ].setRepeatListener( null );
                    
                    return;
                }
            }
        }
    }
    
    public static void returnThread( SequenceRenderer renderer )
    {
        if( renderers == null )
        {
            if( map2.containsKey( renderer ) )
            {
                Object libraryCard = map2.get( renderer );
                
                map.remove( libraryCard );
                map2.remove( renderer );
            }
            
            // finish is called even for a renderer that was never in the maps.
            renderer.finish();
            
            return;
        }
        
        if( renderer != null )
        {
            renderer.setRender( false );
            renderer.setRepeatListener( null );
        }
        
        
        synchronized( libraryCards )
        {
            for( int i = 0; i < renderers.length; i++ )
            {
                // A renderer not found here changes no slot.
                if( renderers[ i ] == renderer )
                {
                    libraryCards[ i ] = null;
                    return;
                }
            }
        }
    }
    
}
