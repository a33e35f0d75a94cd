/*
 * Receives the outcome of loading one audio item for the enclosing player: a result is handed on
 * together with that item, while an error message is kept in the player's errorMessage only for
 * codes -3 and -1 and dropped for any other code.
 */
package com.garvalio.badbny;

final class Audioplayer_1610872388_e5d5967ef5$16 implements ItemLoader.ItemLoadListener {
  final Audioplayer_1610872388_e5d5967ef5 outer;
  final AudioItem item;

  Audioplayer_1610872388_e5d5967ef5$16(Audioplayer_1610872388_e5d5967ef5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    Audioplayer_1610872388_e5d5967ef5.access$3300(this.outer, this.item, result);
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    if (errorCode == -3 || errorCode == -1)
      this.outer.errorMessage = message; 
  }
}
