/*
 * Wraps one related-data lookup for a single dependency node as a Callable. call hashes the node's
 * coordinates with DependencyResolver.buildKey, selects the related value through the given mapper
 * and commits the given session.
 */
package org.example.cache;

import java.util.concurrent.Callable;

import org.apache.ibatis.session.SqlSession;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.example.cache.mapper.DependencyMapper;

class DependencyTask implements Callable {

    SqlSession session;
    DependencyMapper mapper;
    DependencyNode node;

    public DependencyTask(SqlSession session, DependencyMapper mapper, DependencyNode node) {
        this.session = session;
        this.mapper = mapper;
        this.node = node;
    }

    /**
     * Returns the raw stored string, or null when no row matches; the session is not closed here.
     */
    public String doWork() throws Exception {
        DependencyResolver dependencyResolver = new DependencyResolver();
        String key = dependencyResolver.buildKey(node);
        String dependencies = mapper.selectRelated(key);
        session.commit();
        return dependencies;
    }

    @Override
    public Object call() throws Exception {
        return doWork();
    }
}
