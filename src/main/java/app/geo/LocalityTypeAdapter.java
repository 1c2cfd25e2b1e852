package app.geo;

import cz.sysazo.chmu.common.LocalityType;

import g.c.a.o_2;
import g.c.a.t;
import g.c.a.x;

public final class LocalityTypeAdapter extends o_2 {

    @Override
    public synchronized Object a(t reader) {
        // Ids are 1-based: value n maps to values()[n - 1].
        return LocalityType.values()[reader.t() - 1];
    }

    @Override
    public synchronized void c(final x writer, final Object value) {
        final LocalityType type = (LocalityType) value;
        // A null type is written as the string "null".
        writer.V(String.valueOf(type != null ? type.id : null));
    }
}
