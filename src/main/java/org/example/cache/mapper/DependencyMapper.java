/*
 * MyBatis mapper over cached dependency rows, each addressed by a p_key string.
 */
package org.example.cache.mapper;

public interface DependencyMapper {
    void insertRecord(String p_key, String dependencies, String parent, String context);

    String selectDependencies(String p_key);

    String selectParents(String p_key);

    String selectRelated(String p_key);
}
