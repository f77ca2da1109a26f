/*
 * Holds a SelectionKey interest bitmask and prints it the way SelectorAction does, e.g.
 * "[READ,WRITE,]".
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

class InterestOps {
     final int mOps;

    InterestOps(int ops) {
        mOps = ops;
    }

    @Override
    public String toString() {
        return SelectorAction.operationToString(mOps);
    }
}
