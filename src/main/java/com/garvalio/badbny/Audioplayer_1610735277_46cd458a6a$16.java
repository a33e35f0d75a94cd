/*
 * Lookup listener for one audio item. It forwards a successful result, together with the stored
 * item, to the outer player through access$3300, and on failure it keeps the message in
 * errorMessage.
 */
package com.garvalio.badbny;

final class Audioplayer_1610735277_46cd458a6a$16 implements Resolver.LookupListener {
   final Audioplayer_1610735277_46cd458a6a outer;
   final AudioItem item;

   Audioplayer_1610735277_46cd458a6a$16(Audioplayer_1610735277_46cd458a6a activity, AudioItem audioItem) {
      this.outer = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(LoadResult result) {
      Audioplayer_1610735277_46cd458a6a.access$3300(this.outer, this.item, result);
   }

   @Override
   public final void onFailure(String message, int code) {
      // Failure codes other than -3 and -1 are dropped.
      if(code == -3 || code == -1) {
         this.outer.errorMessage = message;
      }

   }
}
