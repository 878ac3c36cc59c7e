package app.menu;

import app.physics.JointStrength;
import convert.Converter;

final class ObjectConverter implements Converter {
    @Override
    public Object convert(final Object v) {
        // An array gives its first element; anything else goes through the Manager's user data accessor.
        // The cast throws if the result is not a JointStrength.
        return (JointStrength) (v instanceof Object[] ? ((Object[]) v)[0] : JointStrength.Manager.defaultUserDataAccessor.apply(v));
    }
}
