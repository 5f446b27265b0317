package com.pridevia.jcredo.pub;

/**
 * Obtained through JCredoHelper.getL2Cache; each CacheKey names either a class or a set of
 * persistent objects.
 */
public interface Cache
{
   /**
    * Evict the specified data from the L2 cache.
    * @param key CacheKey to evict
    */
   public void evict(CacheKey key);

   /**
    * Pin the specified data to the L2 cache.
    * @param key CacheKey to pin
    */
   public void pin(CacheKey key);
   
   /**
    * Unpin the specified data in the L2 cache.
    * @param key CacheKey to unpin
    */
   public void unpin(CacheKey key);
   
   /**
    * Clear the L2 cache.
    */
   public void clear();
}
