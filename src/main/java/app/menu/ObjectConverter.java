package app.menu;

import convert.Converter;

import net.dermetfan.gdx.physics.box2d.Breakable;

final class ObjectConverter implements Converter {
    @Override
    public Object convert(final Object v) {
        // An array gives its first element; anything else goes through the Manager's user data accessor.
        // The cast throws if the result is not a Breakable.
        return (Breakable) (v instanceof Object[] ? ((Object[]) v)[0] : Breakable.Manager.defaultUserDataAccessor.apply(v));
    }
}
