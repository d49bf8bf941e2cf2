/*
 * Tells Gson to skip every field declared by one given class, while no whole class is ever
 * skipped.
 */
package lordeRio.tools;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Gson exclusion strategy that skips the fields declared by one class (SugarRecord), so that Gson
 * neither reads nor writes a Sugar record's own row id. The fields of its subclasses are kept, and
 * no class is skipped.
 */
public class SugarExclusionStrategy implements ExclusionStrategy {

    private Class<?> m_excludedClass;

    public SugarExclusionStrategy(Class<?> excludedClass) {
        m_excludedClass = excludedClass;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // The declaring class is compared by identity, so fields declared in subclasses never
        // match and are still serialized.
        return f.getDeclaringClass() == m_excludedClass;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
