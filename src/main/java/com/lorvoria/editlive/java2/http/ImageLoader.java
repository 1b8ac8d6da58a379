/*
 * Adds a process-wide image cache, keyed by URL text, to the HttpLoader download cycle. compute
 * skips the download when the cache already holds the URL. getImage returns that cached image, or
 * turns the downloaded bytes into an Image and caches it, so an image enters the cache only when
 * getImage runs after a download.
 */
package com.lorvoria.editlive.java2.http;

import com.lorvoria.editlive.common.pool.ThreadPool;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image implementation of HttpLoader.
 * Caches images downloaded via HTTP.
 * 
 */

public class ImageLoader extends HttpLoader {

    /**
     * Static, so all loaders and the isCached and getCachedImage helpers see the same entries;
     * nothing here removes them.
     */
    private static Hashtable cache = new Hashtable();
    private Image image = null;
    private static Log logger = LogFactory.getLog("com.lorvoria.editlive.java2.http.Imageloader");

    public ImageLoader( ThreadPool threadPool,
                        URL url,
                        Runnable onDownloadDone ) {
        super( threadPool, url, onDownloadDone );
    }

    public Object compute() {
        logger.trace("enter construct()");
        // On a hit the image is kept in the field and null is returned in place of the parent's
        // result.
        if( cache.get( url.toString() ) != null ) {
            logger.debug("Found cached image.");
            image = (Image)cache.get( url.toString() );
            return null;
        } else {
            logger.debug("No cached image found.  Downloading.");
            return super.compute();
        }
    }

    public Image getImage() {
        logger.trace("enter getImage()");
        if( image != null ) return image;
        // A null from getBytes means nothing was downloaded, and no cache entry is made.
        byte[] bytes = getBytes();
        if( bytes != null ){
            Image img = Toolkit.getDefaultToolkit().createImage( bytes );
            cache.put( url.toString(), img );
            logger.debug("Found an image.");
            return img;
        }
        logger.debug("No image available, returning null.");
        return null;
    }

    //Directly return an image if it is already in cache, or null:
    public  boolean    isCached( URL u )           {   return cache.containsKey(u.toString()); }
    /**
     * Like isCached, reads the static cache; the URL's string form must match the key used by
     * compute and getImage.
     */
    public  Image      getCachedImage( URL u )     {   return (Image)cache.get( u.toString() );   }
}
