/*
 * Reads table metadata through a JdbcServer and, for each table, writes Java and XML source files
 * into a Maven-style folder tree. Subclasses supply the file contents through the abstract append
 * methods. Overridable hooks such as flags, tp, className, dtoNames and voNames decide which files
 * are made, what they are named and where they go. One list buffer per generate call is shared by
 * every file: an append method fills it, write saves it to disk and then empties it. setFolder and
 * setDelete only affect calls to generate made after them.
 */
package com.fenreren.jdbc.generator;

import com.fenreren.jdbc.JdbcServer;
import com.fenreren.jdbc.model.Column;
import com.fenreren.jdbc.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.IOHelp;
import shz.R;
import shz.p.Validator;
import shz.s.stack.IArrayStack;
import shz.s.tuple.Tuple2;

import static java.sql.Types.*;

/**
 * 代码生成
 */
public abstract class Generator {

    /** 项目包名 */
    protected final String projectPackage;
    private final JdbcServer jdbcServer;
    /**
     * A blank or null folder makes generate use the user.dir system property as the base folder.
     */
    private String folder;
    /**
     * When true, existing files are rewritten; when false, write leaves any file that already
     * exists untouched.
     */
    private boolean delete;

    protected Generator(String projectPackage, JdbcServer jdbcServer) {
        this.projectPackage = projectPackage;
        this.jdbcServer = jdbcServer;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    // 功能标识
    /** 生成实体类 */
    protected static final long FILE_ENTITY = 1L << 1;
    /** 生成dto */
    protected static final long FILE_DTO = 1L << 2;
    /** 生成vo */
    protected static final long FILE_VO = 1L << 3;
    /** 生成持久层 */
    protected static final long FILE_MAPPER = 1L << 4;
    /** 生成service层 */
    protected static final long FILE_SERVICE = 1L << 5;
    /** 生成controller层 */
    protected static final long FILE_CONTROLLER = 1L << 6;
    /** 实现‘新增’功能 */
    protected static final long FUNC_ADD = 1L << 16;
    /** 实现‘删除’功能 */
    protected static final long FUNC_DELETE = 1L << 17;
    /** 实现‘修改’功能 */
    protected static final long FUNC_UPDATE = 1L << 18;
    /** 实现‘分页’功能 */
    protected static final long FUNC_PAGE = 1L << 19;
    /** 实现‘详情’功能 */
    protected static final long FUNC_DETAIL = 1L << 20;
    /** 持久层xml */
    protected static final long XML_PAGE = 1L << 32;

    /**
     * Union of every flag below, and the value returned by the default flags(). generate itself
     * only tests the FILE_ bits.
     */
    protected static final long ALL = FILE_ENTITY | FILE_DTO | FILE_VO | FILE_MAPPER | FILE_SERVICE | FILE_CONTROLLER
            | FUNC_ADD | FUNC_DELETE | FUNC_UPDATE | FUNC_PAGE | FUNC_DETAIL
            | XML_PAGE;

    /** 添加实体类数据 */
    protected abstract void appendEntityData(final List<String> data, final Table table);

    /** 添加dto数据 */
    protected abstract void appendDtoData(final List<String> data, final Table table, final String dtoName);

    /** 添加vo数据 */
    protected abstract void appendVoData(final List<String> data, final Table table, final String voName);

    /** 添加持久层数据 */
    protected abstract void appendMapperData(final List<String> data, final Table table);

    /** 添加持久层xml数据 */
    protected abstract void appendMapperXmlData(final List<String> data, final Table table);

    /** 添加service数据 */
    protected abstract void appendServiceData(final List<String> data, final Table table);

    /** 添加serviceImpl数据 */
    protected abstract void appendServiceImplData(final List<String> data, final Table table);

    /** 添加controller数据 */
    protected abstract void appendControllerData(final List<String> data, final Table table);

    /** 生成代码 @param tableNamePattern 表名 */
    public final void generate(final String tableNamePattern) {
        // The base folder falls back to the working directory when no folder was set.
        final File baseFolder = new File(R.isBlank(folder) ? System.getProperty("user.dir") : folder);
        // mkdirs returns false for a folder that already exists, so the exists check keeps an
        // existing folder from counting as a failure. isDirectory rejects a path that names a
        // plain file.
        Validator.requireNon(!baseFolder.mkdirs() && !baseFolder.exists() || !baseFolder.isDirectory(), "文件存放目录不存在");
        // Package dots become path separators, so a package a.b.c gives src/main/java/a/b/c.
        final File javaFileFolder = new File(baseFolder, "src/main/java/" + projectPackage.replaceAll("\\.", "/"));
        Validator.requireNon(!javaFileFolder.mkdirs() && !javaFileFolder.exists(), "创建java文件目录失败");
        final File entityFolder = new File(javaFileFolder, "entity");
        Validator.requireNon(!entityFolder.mkdirs() && !entityFolder.exists(), "创建entity文件目录失败");
        final File dtoFolder = new File(javaFileFolder, "dto");
        Validator.requireNon(!dtoFolder.mkdirs() && !dtoFolder.exists(), "创建dto文件目录失败");
        final File voFolder = new File(javaFileFolder, "vo");
        Validator.requireNon(!voFolder.mkdirs() && !voFolder.exists(), "创建vo文件目录失败");
        final File mapperFolder = new File(javaFileFolder, "mapper");
        Validator.requireNon(!mapperFolder.mkdirs() && !mapperFolder.exists(), "创建mapper文件目录失败");
        // Mapper XML goes under resources, outside the Java package tree.
        final File mapperXmlFolder = new File(baseFolder, "src/main/resources/mapper");
        Validator.requireNon(!mapperXmlFolder.mkdirs() && !mapperXmlFolder.exists(), "创建mapper xml文件目录失败");
        final File serviceFolder = new File(javaFileFolder, "service");
        Validator.requireNon(!serviceFolder.mkdirs() && !serviceFolder.exists(), "创建service文件目录失败");
        final File controllerFolder = new File(javaFileFolder, "controller");
        Validator.requireNon(!controllerFolder.mkdirs() && !controllerFolder.exists(), "创建controller文件目录失败");

        // 表信息
        final List<Table> tables = jdbcServer.apply(((ep, executor) ->
            executor.getTables(ep, tableNamePattern)
        ));
        // An empty or missing table list stops generation before any file is written.
        Validator.requireNon(Validator.isEmpty(tables), "获取表信息失败");

        // This single buffer is reused for every file of every table. Append methods therefore
        // always start from an empty list, because write clears it after each save.
        final List<String> data = new LinkedList<>();
        tables.forEach(table -> {
            final String className = className(table); // 文件名称
            // The default tp returns null, so blank is true and files go straight into each type
            // folder. A non-blank value adds a subfolder with that name.
            final String tp = tp(className); // 分包名称
            final boolean blank = R.isBlank(tp);

            // Flags are read per table, so a subclass can skip file kinds for single tables.
            final long flags = flags(table);

            // ---------- entity类 ----------
            if ((flags & FILE_ENTITY) != 0)
                write(data, table, this::appendEntityData, blank ? entityFolder : new File(entityFolder, tp),
                        className + ".java");

            // ---------- dto类 ----------
            if ((flags & FILE_DTO) != 0) {
                // The default is an empty set, so no DTO files are written unless a subclass names
                // them.
                final Set<String> dtoNames = dtoNames(table);
                if (R.nonEmpty(dtoNames)) {
                    // Each DTO name gives its own file, and the lambda passes that name on to
                    // appendDtoData.
                    dtoNames.forEach(dtoName -> write(data, table, (d, t) -> appendDtoData(d, t, dtoName),
                            blank ? dtoFolder : new File(dtoFolder, tp),
                            dtoName + ".java"));
                }
            }

            // ---------- vo类 ----------
            if ((flags & FILE_VO) != 0) {
                final Set<String> voNames = voNames(table);
                if (R.nonEmpty(voNames)) {
                    voNames.forEach(voName -> write(data, table, (d, t) -> appendVoData(d, t, voName),
                            blank ? voFolder : new File(voFolder, tp),
                            voName + ".java"));
                }
            }

            // ---------- mapper类 ----------
            if ((flags & FILE_MAPPER) != 0) {
                // 持久层
                write(data, table, this::appendMapperData, blank ? mapperFolder : new File(mapperFolder, tp),
                        className + "Mapper.java");
                // 持久层xml
                write(data, table, this::appendMapperXmlData, blank ? mapperXmlFolder : new File(mapperXmlFolder, tp),
                        className + "Mapper.xml");
            }

            // ---------- service类 ----------
            if ((flags & FILE_SERVICE) != 0) {
                // service接口
                final File fo = blank ? serviceFolder : new File(serviceFolder, tp);
                // The implementation lands in an impl folder nested inside the same service
                // folder, including any tp subfolder.
                write(data, table, this::appendServiceData, fo, className + "Service.java");
                // service实现
                write(data, table, this::appendServiceImplData, new File(fo, "impl"), className + "ServiceImpl.java");
            }

            // ---------- controller类 ----------
            if ((flags & FILE_CONTROLLER) != 0) {
                write(data, table, this::appendControllerData, blank ? controllerFolder : new File(controllerFolder, tp),
                        className + "Controller.java");
            }

        });
    }

    /**
     * Default hook enabling every file kind and function bit for every table.
     */
    protected long flags(Table table) {
        return ALL;
    }

    /**
     * Writes one generated file, calling the append step only when the file will actually be
     * written.
     */
    private void write(List<String> data, Table table, BiConsumer<List<String>, Table> append, File folder, String filename) {
        // If the folder can neither be made nor found, the file is skipped silently.
        if (!folder.mkdirs() && !folder.exists()) return;
        File file = new File(folder, filename);
        // With delete off, an existing file keeps its content and append is never called, so the
        // buffer stays empty for the next file.
        if (delete || !file.exists()) {
            append.accept(data, table);
            IOHelp.write(IOHelp.getBw(file), data);
            // Clearing here keeps this file's lines out of the next file.
            data.clear();
        }
    }

    /** 批量生成 @param tableNamePatterns 表名集合 */
    public final void generate(final String... tableNamePatterns) {
        // Each pattern runs a full generate, so the folders are checked again and a table matched
        // by several patterns is handled once per match.
        for (String tableNamePattern : tableNamePatterns) {
            generate(tableNamePattern);
        }
    }

    protected String tableName(Table table) {
        return table.getTableName();
    }

    /**
     * The class name is the table name turned from snake case into Pascal case.
     */
    protected String className(Table table) {
        return fromColumnName(tableName(table));
    }

    /**
     * Turns snake case into Pascal case: the first char is upper-cased, a char after an underscore
     * is upper-cased and the underscore dropped, and every other char is lower-cased. Example:
     * user_info gives UserInfo, and USER gives User. An empty name throws, because charAt(0)
     * fails.
     */
    protected final String fromColumnName(final String name) {
        char c = Character.toUpperCase(name.charAt(0));
        int len;
        if ((len = name.length()) == 1) return c + "";
        StringBuilder sb = new StringBuilder().append(c);
        int i;
        // The loop stops one char before the end, so charAt(++i) after an underscore never reads
        // past the last index. For ab_c, the underscore at index 2 consumes c, giving AbC.
        for (i = 1; i < len - 1; i++) {
            if (name.charAt(i) == '_') { // 下划线后的字符转大写
                sb.append(Character.toUpperCase(name.charAt(++i)));
            } else {
                sb.append(Character.toLowerCase(name.charAt(i)));
            }
        }
        // Handles the last char when no underscore consumed it. For ab_ the trailing underscore is
        // kept, giving Ab_.
        if (i == len - 1) { // 还剩一个未遍历
            sb.append(Character.toLowerCase(name.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Default hook returning null, meaning no subfolder.
     */
    protected String tp(final String className) {
        return null;
    }

    protected String columnName(Table table, Column column, boolean isPrimaryKey) {
        return column.getColumnName();
    }

    /**
     * Example: column create_time becomes CreateTime, and then createTime.
     */
    protected String fieldName(Table table, Column column, boolean isPrimaryKey) {
        return classNameToFieldName(fromColumnName(columnName(table, column, isPrimaryKey)));
    }

    /**
     * Only the first char changes case; the rest is kept as is.
     */
    protected final String classNameToFieldName(final String className) {
        char c = Character.toLowerCase(className.charAt(0));
        return className.length() == 1 ? c + "" : c + className.substring(1);
    }

    protected final String fieldNameToClassName(final String fieldName) {
        char c = Character.toUpperCase(fieldName.charAt(0));
        return fieldName.length() == 1 ? c + "" : c + fieldName.substring(1);
    }

    /**
     * Maps the column's java.sql.Types code to the simple name of a Java type. Any code not listed
     * gives Object.
     */
    protected String getType(Table table, Column column, boolean isPrimaryKey) {
        switch (column.getDataType()) {
            case CHAR:
            case LONGNVARCHAR:
            case NCLOB:
            case NVARCHAR:
            case VARCHAR:
            case LONGVARCHAR:
            case CLOB:
            case NCHAR:
            case SQLXML:
                return "String";
            case BLOB:
                return "byte[]";
            case BOOLEAN:
            case BIT:
                return "Boolean";
            case TINYINT:
                return "Byte";
            case SMALLINT:
                return "Short";
            case INTEGER:
                return "Integer";
            case BIGINT:
                return "Long";
            case FLOAT:
                return "Float";
            case DOUBLE:
                return "Double";
            case NUMERIC:
            case DECIMAL:
                // Checks run from widest to narrowest, so the first match wins. Example:
                // DECIMAL(12,0) gives Long, (6,0) Integer, (4,0) Short, (2,0) Byte; any scale
                // above zero or a size over 18 gives BigDecimal.
                return column.getDecimalDigits() > 0 || column.getColumnSize() > 18 ? "BigDecimal" : // 小数 or 长度太长
                    column.getColumnSize() >= 10 ? "Long" /*long最多19位*/ :
                            column.getColumnSize() >= 5 ? "Integer" /*int最多10位*/ :
                                    column.getColumnSize() >= 3 ? "Short" /*short最多5位*/ :
                                            "Byte" /*byte最多3位*/;
            // All date and time kinds, with or without a time zone, map to Instant.
            case DATE:
            case TIMESTAMP:
            case TIME:
            case TIMESTAMP_WITH_TIMEZONE:
            case TIME_WITH_TIMEZONE:
                return "Instant";
            default:
                return "Object"; // 未知
        }
    }

    /**
     * Only BigDecimal and Instant need an import. Every other type gives null, which callers must
     * handle.
     */
    protected String getImport(final String type) {
        switch (type) {
            case "BigDecimal":
                return "import java.math.BigDecimal;";
            case "Instant":
                return "import java.time.Instant;";
            default:
                return null;
        }
    }

    /**
     * The default empty set means no DTO classes are generated.
     */
    protected Set<String> dtoNames(Table table) {
        return Collections.emptySet();
    }

    protected Set<String> voNames(Table table) {
        return Collections.emptySet();
    }

    /**
     * Uses the raw table name in lower case, not the class name.
     */
    protected String urlMapping(Table table) {
        return table.getTableName().toLowerCase();
    }

    protected String urlTag(Table table) {
        return table.getRemarks();
    }

    protected String note(Table table) {
        return table.getRemarks();
    }

    /**
     * Separator between enum items: comma, semicolon or ideographic comma, in ASCII or full-width
     * form, with surrounding spaces.
     */
    protected String enumS1Regex() {
        return "\\s*(,|，|;|；|、)\\s*";
    }

    /**
     * Separator between a code and its label: a colon (ASCII or full-width), a hyphen, a dot or
     * whitespace.
     */
    protected String enumS2Regex() {
        return "\\s*(:|：|-|\\.|\\s+)\\s*";
    }

    protected String enumCodeRegex() {
        return "[0-9a-zA-Z]+";
    }

    protected String enumValueRegex() {
        return ".+";
    }

    /**
     * Parses enum items out of a column remark. It returns null for a blank remark or when no run
     * of at least two code-separator-value items is found, and an empty list when a run is found
     * but no item parses. Example: 1:on,2:off gives the pairs (1, on) and (2, off), with the code
     * kept as a String.
     */
    protected List<Tuple2<Object, String>> getEnum(final String remarks) {
        if (R.isBlank(remarks)) return null;
        final String s1Regex = enumS1Regex();
        final String s2Regex = enumS2Regex();
        final String codeRegex = enumCodeRegex();
        final String valueRegex = enumValueRegex();
        Matcher matcher = Pattern.compile("((" + codeRegex + "(" + s2Regex + ")" + valueRegex + ")(("
                + s1Regex + ")(" + codeRegex + "(" + s2Regex + ")" + valueRegex + "))+)").matcher(remarks);
        // The pattern needs one item followed by one or more separator-item groups, so a remark
        // with a single item returns null.
        if (!matcher.find()) return null; // 按 编码、分隔符、值 的规则查找多个枚举项
        final Pattern s2Pattern = Pattern.compile(s2Regex);
        final Pattern codePattern = Pattern.compile(codeRegex);
        final Pattern valuePattern = Pattern.compile(valueRegex);
        String s = matcher.group(1);
        // The matched run is split into items, and each item is trimmed.
        final String[] cvs = Arrays.stream(s.split(s1Regex)).map(String::trim).toArray(String[]::new);
        List<Tuple2<Object, String>> result = new ArrayList<>(cvs.length);
        for (String cv : cvs) {
            String[] parts = cv.split(s2Regex);
            Matcher codeMatcher = null;
            int i = 0;
            // Searches every part except the last for the first code match, so a label always
            // remains after the code.
            for (; i < parts.length - 1; i++) {
                codeMatcher = codePattern.matcher(parts[i]);
                if (codeMatcher.find()) break;
            }
            // The item is skipped when it splits into a single part or no code is found before the
            // last part.
            if (codeMatcher == null || i == parts.length - 1) continue;
            final String code = codeMatcher.group(0);
            // The value is searched in the text after the first occurrence of the code within the
            // item.
            final String containsValue = cv.substring(cv.indexOf(code) + code.length());
            Matcher s2Matcher = s2Pattern.matcher(containsValue);
            if (!s2Matcher.find()) continue;
            final String s2 = s2Matcher.group(0);
            // The value is whatever follows the first code-value separator after the code. It is
            // then passed through clear.
            Matcher valueMatcher = valuePattern.matcher(containsValue.substring(containsValue.indexOf(s2) + s2.length()));
            if (!valueMatcher.find()) continue;
            String value = valueMatcher.group(0);
            result.add(Tuple2.apply(code, clear(value)));

        }
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Removes brackets that have no partner and keeps matched pairs, treating ASCII and full-width
     * forms alike. Example: a)b(c) keeps index 5 as the partner of index 3 and drops the lone ) at
     * 1, giving ab(c).
     */
    private String clear(String s) {
        final int len;
        // A string of one char or less is returned unchanged, even if it is a lone bracket.
        if ((len = s.length()) <= 1) return s;
        Set<Integer> clears = new HashSet<>();
        IArrayStack stack = IArrayStack.of();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '（') { // 匹配到左括号
                clears.add(i);
                stack.push(i);
            } else if (c == ')' || c == '）') { // 匹配到右括号
                // A closing bracket pops the latest unmatched opening one and un-marks it. A
                // closing bracket with nothing open stays marked for removal.
                if (!stack.isEmpty()) clears.remove(stack.pop());
                else clears.add(i);
            }
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            if (clears.contains(i)) continue;
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Default author name: the user.name system property of the running JVM.
     */
    protected String user(Table table) {
        return System.getProperty("user.name");
    }

}
