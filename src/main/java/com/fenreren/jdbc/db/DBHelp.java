/*
 * Static helpers that pick a default executor from a database type or from a JDBC URL prefix, and
 * that build dotted tree tags. A tag is a chain of dot-joined segments written in a digit
 * alphabet. getRelationTag starts a first child or increments the last sibling's final segment,
 * and getDirectParentRelationTags lists every ancestor prefix of a tag.
 */
package com.fenreren.jdbc.db;

import com.fenreren.jdbc.JdbcExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shz.Constant;
import shz.Help;
import shz.R;
import shz.p.Message;
import shz.p.PRException;
import shz.p.Validator;

public final class DBHelp {

    private DBHelp() {
        // Throwing here also blocks creating an instance through reflection.
        throw new IllegalStateException();
    }

    public enum DBType {
        MYSQL,
        ORACLE;
    }

    @SuppressWarnings("all")
    public static <T extends JdbcExecutor> T getDefaultJdbcExecutor(final DBType dbType) {
        // A null dbType throws NullPointerException from the switch.
        switch (dbType) {
            case MYSQL:
                return (T) new DefaultMysqlJdbcExecutor();
            case ORACLE:
                return (T) new DefaultOracleJdbcExecutor();
            default:
                // Reached only by an enum constant that has no case above.
                throw PRException.of(Message.UnsupportedOperationException);
        }
    }

    public static <T extends JdbcExecutor> T getDefaultJdbcExecutor() {
        return getDefaultJdbcExecutor(DBType.MYSQL);
    }

    /**
     * Picks the executor from the URL prefix alone; any other prefix throws, and a null url fails
     * in startsWith.
     */
    public static <T extends JdbcExecutor> T getDefaultJdbcExecutor(final String url) {
        if (url.startsWith("jdbc:mysql:")) {
            return getDefaultJdbcExecutor(DBType.MYSQL);
        } else if (url.startsWith("jdbc:oracle:")) {
            return getDefaultJdbcExecutor(DBType.ORACLE);
        } else {
            throw PRException.of(Message.UnsupportedOperationException);
        }
    }

    private final static Message BROTHER_TAG_ERROR = Message.serverError("兄弟节点关系标识格式错误");

    /**
     * 获取树形关系标识
     *
     * @param lastBrotherTag 为空时以父级标识为基础生成, 否则在其最后一段上递增
     */
    public static String getRelationTag(final String parentTag, final String lastBrotherTag, final char[] arrayX) {
        // A sibling tag must contain a dot unless it is a root tag (no parent); only its last
        // segment is incremented using the arrayX digit set.
        if (R.nonBlank(lastBrotherTag)) {
            int idx = lastBrotherTag.lastIndexOf(".");
            Validator.requireNon(idx == -1 && R.nonBlank(parentTag), BROTHER_TAG_ERROR);
            // For "a.b.c", idx is 3, so the result is "a.b." plus the incremented "c". A root
            // sibling with no dot gives idx -1, so the whole tag is incremented.
            return lastBrotherTag.substring(0, idx + 1) + Help.increment(lastBrotherTag.substring(idx + 1), arrayX);
        } else {
            // A first child gets the alphabet's first digit: parent "x" gives "x." + arrayX[0],
            // and no parent gives arrayX[0] alone.
            return R.nonBlank(parentTag) ? parentTag + "." + arrayX[0] : arrayX[0] + "";
        }
    }

    /**
     * 获取树形关系标识
     */
    public static String getRelationTag(final String parentTag, final String lastBrotherTag) {
        return getRelationTag(parentTag, lastBrotherTag, Constant.ARRAY_62);
    }

    /**
     * 获取所有直系父级关系标识
     */
    public static List<String> getDirectParentRelationTags(final String relationTag) {
        Validator.requireNonBlank(relationTag);
        String[] parts = relationTag.split("\\.");
        // A single-segment tag has no ancestors.
        if (parts.length < 2) return Collections.emptyList();
        List<String> result = new ArrayList<>(parts.length - 1);
        String prev = parts[0];
        result.add(prev);
        // Stops before the last segment so that the tag itself is excluded: "a.b.c" gives [a,
        // a.b].
        for (int i = 1; i < parts.length - 1; i++) {
            prev += "." + parts[i];
            result.add(prev);
        }
        return result;
    }
}
