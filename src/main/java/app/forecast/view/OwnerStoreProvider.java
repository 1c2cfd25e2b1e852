package app.forecast.view;

import b.w.b.a;
import b.w.c.j_2;
import b.w.c.l_2;

import e.o.a0;
import e.o.b0;

/**
 * Asks the producer for the owner on every call and returns that owner's store. The owner must be
 * a b0, or the cast fails.
 */
public final class OwnerStoreProvider extends l_2 implements a<a0> {
    public final a ownerProducer;

    public OwnerStoreProvider(a producer) {
        super(0);
        this.ownerProducer = producer;
    }

    @Override
    public a0 e() {
        a0 store = ((b0) this.ownerProducer.e()).l();
        j_2.b(store, "ownerProducer().viewModelStore");
        return store;
    }
}
