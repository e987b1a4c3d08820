/*
 * Static helpers for picking the first non-null value, searching arrays, pruning a list of
 * references, reading a seconds-based clock and waiting on a barrier or latch. contains builds on
 * indexOf, and the two wait helpers differ in how they handle interruption.
 */
package com.garbero.android.util;

import java.lang.ref.Reference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;

public final class Common {

   private Common() {
   }

   /**
    * Returns the first non-null argument in order, or null when all are null; pick(null, "a", "b")
    * gives "a".
    */
   public static <T> T pick (T... args) {
      for (int i = 0; i < args.length; i++) {
         if (args[i] != null) {
            return args[i];
         }
      }
      return null;
   }

   public static <T> int indexOf (T[] array, T el) {
      int res = 0;
      // equals is called on each element, so elements must be non-null; with duplicates the lowest
      // index is returned.
      for (T t : array) {
         if (t.equals(el)) {
            return res;
         }
         res++;
      }
      return -1;
   }

   public static <T> boolean contains (T[] array, T el) {
      if (indexOf(array, el) >= 0) {
         return true;
      }
      return false;
   }

   /**
    @return true if list has been modified
    */
   public static <T, R extends Reference<T>> boolean removeFromReferencesList (List<R> list, T value) {
      int removed = 0;
      Iterator<R> i = list.iterator();
      while (i.hasNext()) {
         T current = i.next().get();
         // Cleared references are dropped along with those holding value by identity, so the
         // result can be true even when value was absent.
         if (current == null || current == value) {
            i.remove();
            removed++;
         }
      }
      if (removed > 0) {
         return true;
      }
      return false;
   }

   public static double getCurrentTimestamp () {
      // Milliseconds divided by 1000.0 keep the fraction: 1500 ms gives 1.5.
      return new Date().getTime() / 1000.0d;
   }

   public static boolean waitOnBarrier (CyclicBarrier barrier) {
      if (barrier == null) {
         throw new IllegalArgumentException("Barrier must not be null");
      }
      // Interruption and a broken barrier both come back as false, not as an exception.
      try {
         barrier.await();
         return true;
      }
      catch (InterruptedException e) {
         return false;
      }
      catch (BrokenBarrierException e) {
         return false;
      }
   }

   public static void waitOnLatch (CountDownLatch latch) {
      if (latch == null) {
         throw new IllegalArgumentException("Countdown latch must not be null");
      }
      // An interrupt is swallowed and await is retried, so this returns only once the count
      // reaches zero.
      while (true) {
         try {
            latch.await();
            break;
         }
         catch (InterruptedException e) {
         }
      }
   }
}
