/*
 * Builds one MyBatis SqlSessionFactory from the classpath resource mybatis-config.xml when the
 * class is first initialized, and opens and closes sessions on it for callers.
 */
package org.example.analysis2;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * session管理类
 */
public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);
    private static SqlSessionFactory sessionFactory = null;

    static {
        // 加载 MyBatis 配置文件
        InputStream stream = null;
        try {
            stream = Resources.getResourceAsStream("mybatis-config.xml");
            // A failure to read the resource is only logged and leaves sessionFactory null.
            sessionFactory = new SqlSessionFactoryBuilder().build(stream);
        } catch (IOException e) {
            log.error("IOException", e);
        }
    }

    public static SqlSession openSession() {
        // Each call opens a new session, which MyBatis creates without auto-commit. The caller
        // owns it and releases it through closeSession, which ignores null.
        return sessionFactory.openSession();
    }

    // 提供关闭 session 的静态方法
    public static void closeSession(SqlSession session) {
        if (session != null) {
            session.close();
        }
    }

}
