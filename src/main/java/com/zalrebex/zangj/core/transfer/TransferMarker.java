/*
 * A marker type that adds no members to ServiceModule.
 */
package com.zalrebex.zangj.core.transfer;

public interface TransferMarker extends ServiceModule {

}
