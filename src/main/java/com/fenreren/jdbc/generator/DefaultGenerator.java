/*
 * Turns one database table's metadata into the text lines of generated source files. It can emit
 * an entity, DTOs, VOs, a MyBatis mapper interface and its XML, a service interface, a service
 * implementation and a REST controller. Each final appendXxxData entry point passes four hooks to
 * the shared append routine: a header comment, annotations, a class declaration and a body. The
 * routine writes the package line, the imports those hooks collected, the header, the annotations
 * and the braced body into the caller's list. Every hook is protected, so subclasses can change
 * the output without touching assembly order; the naming overrides at the end also reshape URLs,
 * tags and notes.
 */
package com.fenreren.jdbc.generator;

import com.fenreren.jdbc.JdbcServer;
import com.fenreren.jdbc.model.Column;
import com.fenreren.jdbc.model.PrimaryKey;
import com.fenreren.jdbc.model.Table;

import java.text.Collator;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import shz.R;
import shz.TimeHelp;
import shz.ToList;
import shz.ToSet;
import shz.p.Validator;
import shz.s.tuple.Tuple2;

/**
 * Concrete generator: the base class supplies naming (className, tp, fieldName, getType and
 * others) and decides which files to write, while this class decides what each file contains.
 */
public class DefaultGenerator extends Generator {
    public DefaultGenerator(String projectPackage, JdbcServer jdbcServer) {
        super(projectPackage, jdbcServer);
    }

    /**
     * Runs the annotation, class and content hooks before emitting anything, because each hook may
     * add to the shared imports set. Sorting imports before the last hook ran would drop imports.
     * The package is projectPackage.name, then the tp sub-package of the class name when not
     * blank, then tp when not blank. For example "com.x", "service", blank tp2 and "impl" gives
     * "package com.x.service.impl;".
     */
    private void append(List<String> data,
                        Table table,
                        String name,
                        String tp,
                        Function<Table, String> commentFunc,
                        BiFunction<Table, Set<String>, Set<String>> annotationsFunc,
                        BiFunction<Table, Set<String>, String> classFunc,
                        BiFunction<Table, Set<String>, List<String>> contentFunc) {
        String className = className(table);
        String tp2 = tp(className);
        // The trailing newline leaves a blank line between the package statement and the imports.
        data.add("package " + projectPackage + "." + name + (R.isBlank(tp2) ? "" : "." + tp2) + (R.isBlank(tp) ? "" : "." + tp) + ";\n");
        Set<String> imports = new HashSet<>();
        Set<String> annotations = annotationsFunc.apply(table, imports);
        String classStr = classFunc.apply(table, imports);
        List<String> content = contentFunc.apply(table, imports);
        // Imports and annotations live in hash sets, which have no order, so both are sorted
        // before output to give the same file text on every run.
        data.addAll(sort(imports));
        data.add(commentFunc.apply(table));
        data.addAll(sort(annotations));
        data.add(classStr + " {");
        data.addAll(content);
        data.add("}");
    }

    /**
     * Collects into a new list and orders it with an English-locale Collator rather than plain
     * String order.
     */
    private List<String> sort(Collection<String> collection) {
        List<String> list = ToList.collect(collection.stream());
        list.sort(Collator.getInstance(Locale.ENGLISH));
        return list;
    }

    @Override
    protected final void appendEntityData(List<String> data, Table table) {
        // Entities go straight into the "entity" package (plus any tp sub-package) with no extra
        // suffix.
        append(data, table, "entity", null, this::entityComment, this::entityAnnotations, this::entityClass, this::entityContent);
    }

    /**
     * The timestamp is taken at generation time in the pattern yyyy/M/d H:m, so month, day, hour
     * and minute are not zero-padded.
     */
    protected String entityComment(Table table) {
        return "\n/**\n" +
                " * @Description " + urlTag(table) + "实体类\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    /**
     * Every annotation added here has its matching import added at the same point, so the
     * generated file compiles; the sets drop duplicates if a hook runs twice.
     */
    protected Set<String> entityAnnotations(Table table, Set<String> imports) {
        Set<String> annotations = new HashSet<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");
        annotations.add("@Accessors(chain = true)");
        annotations.add("@RequiredArgsConstructor(staticName = \"of\")");
        annotations.add("@Table(name = \"" + tableName(table) + "\")");
        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import lombok.experimental.Accessors;");
        imports.add("import lombok.RequiredArgsConstructor;");
        imports.add("import javax.persistence.Table;");
        return annotations;
    }

    /**
     * The entity is declared final; no import is needed for the declaration itself.
     */
    protected String entityClass(Table table, Set<String> imports) {
        String className = className(table);
        return "public final class " + className;
    }

    protected List<String> entityContent(Table table, Set<String> imports) {
        List<String> content = new LinkedList<>();
        List<Column> columns = table.getColumns();
        // Primary keys are matched to columns by column name through a set, so with a composite
        // key every key column gets @Id.
        Set<String> primaryKeys = ToSet.collect(table.getPrimaryKeys().stream().map(PrimaryKey::getColumnName));
        columns.forEach(column -> {
            boolean isPrimaryKey = primaryKeys.contains(column.getColumnName());
            String fieldName = fieldName(table, column, isPrimaryKey);
            // A return inside the forEach lambda skips only this column; later columns are still
            // processed.
            if (ignoreField(fieldName)) return;
            StringBuilder sb = new StringBuilder();
            if (R.nonBlank(column.getRemarks())) {
                sb.append("    /**\n")
                        .append("     * ").append(column.getRemarks()).append("\n")
                        .append("     */\n");
            }
            // Key columns get the id annotation and all other columns get a column annotation,
            // never both.
            if (isPrimaryKey) {
                sb.append("    ")
                        .append(idAnnotation(table, imports)).append("\n");
            } else {
                sb.append("    ")
                        .append(columnAnnotation(table, column, imports)).append("\n");
            }
            String type = getType(table, column, isPrimaryKey);
            sb.append("    ")
                    .append("private").append(" ")
                    .append(type).append(" ")
                    .append(fieldName)
                    .append(";");

            // Adds the field type's import when getImport returns one; a null result adds nothing.
            String entityFieldImport = getImport(type);
            if (entityFieldImport != null) imports.add(entityFieldImport);
            // Enum pairs come from parsing the column remarks. Each pair is a code and a label,
            // and an empty or null result skips the nested enum entirely.
            List<Tuple2<Object, String>> enums = getEnum(column.getRemarks());
            if (R.nonEmpty(enums)) {
                // The enum name is fieldNameToClassName(fieldName) followed by "Enum".
                String enumType = fieldNameToClassName(fieldName) + "Enum";
                sb.append("\n\n    ").append("public").append(" ").append("enum").append(" ").append(enumType).append(" {\n");
                String prefix = "", suffix = "";
                // Maps the field's boxed type to the enum code type and to the way each code
                // literal is written. Byte and Short need a cast because an int literal is not
                // narrowed when passed as a constructor argument. Integer uses a bare literal.
                // Every other type, Long included, becomes String with quoted codes.
                switch (type) {
                    case "Byte":
                        type = "byte";
                        prefix = "(byte)";
                        break;
                    case "Short":
                        type = "short";
                        prefix = "(short)";
                        break;
                    case "Integer":
                        type = "int";
                        break;
                    default:
                        type = "String";
                        prefix = "\"";
                        suffix = "\"";
                        break;
                }
                // Each pair becomes a constant named V_ plus the code. For code 1 and label
                // "open", an Integer column gives V_1(1, "open"), a Byte column gives V_1((byte)1,
                // "open") and a String column gives V_1("1", "open").
                for (Tuple2<Object, String> tuple : enums) {
                    sb.append("        V_")
                            .append(tuple._1).append("(")
                            .append(prefix).append(tuple._1).append(suffix).append(", ").append("\"").append(tuple._2).append("\"")
                            .append("),\n"); // 枚举对象
                }
                // Every constant ends in a comma, so a lone semicolon closes the constant list;
                // Java accepts the trailing comma.
                sb.append("\n        ;\n");

                // The code field uses the primitive or String type chosen by the switch, so the
                // constructor and getters below must use the same variable.
                sb.append("        ").append("private").append(" ").append("final").append(" ").append(type).append(" ").append("code").append(";\n");
                sb.append("        ").append("private").append(" ").append("final").append(" ").append("String").append(" ").append("value").append(";\n\n");

                sb.append("        ").append(enumType).append("(").append(type).append(" ").append("code").append(", ").append("String").append(" ").append("value").append(") {\n");
                sb.append("            ").append("this").append(".").append("code").append(" ").append("=").append(" ").append("code").append(";\n");
                sb.append("            ").append("this").append(".").append("value").append(" ").append("=").append(" ").append("value").append(";\n        }\n\n");

                sb.append("        ").append("public").append(" ").append(type).append(" ").append("getCode").append("()").append(" {\n");
                sb.append("           ").append("return").append(" ").append("code").append(";\n        }\n\n");

                sb.append("        ").append("public").append(" ").append("String").append(" ").append("getValue").append("()").append(" {\n");
                sb.append("            ").append("return").append(" ").append("value").append(";\n        }\n\n");

                // The static lookup rebuilds the constant name as "V_" plus the code and matches
                // it by name. It therefore only finds codes whose text form equals the one used
                // when the constant names were generated.
                sb.append("        ").append("public").append(" ").append("static").append(" ").append("String").append(" ").append("getValue").append("(").append(type).append(" ").append("code").append(")").append(" {\n");

                sb.append("            ").append("String").append(" ").append("name").append(" ").append("=").append(" ").append("\"V_\"").append(" ").append("+").append(" ").append("code").append(";\n");
                // The local variable holding the match reuses the entity field name, which is
                // already a valid identifier.
                sb.append("            ").append(enumType).append(" ").append(fieldName).append(" ").append("=").append(" ").append("Arrays").append(".").append("stream").append("(").append(enumType).append(".").append("values").append("())").append(".").append("filter").append("(").append("e").append(" ").append("->").append(" ").append("e").append(".").append("name").append("()").append(".").append("equals").append("(").append("name").append(")").append(")").append(".").append("findAny").append("()").append(".").append("orElse").append("(").append("null").append(")").append(";\n");
                // The error message uses %s for String codes and %d for byte, short and int codes,
                // since %d accepts all three.
                sb.append("            ").append("if").append(" ").append("(").append(fieldName).append(" ").append("==").append(" ").append("null").append(")").append(" ").append("throw").append(" ").append("new").append(" ").append("IllegalArgumentException").append("(").append("String").append(".").append("format").append("(").append("\"编码%").append(type.equals("String") ? "s" : "d").append("不存在\"").append(",").append(" ").append("code").append(")").append(")").append(";\n");
                sb.append("            ").append("return").append(" ").append(fieldName).append(".").append("value").append(";\n        }\n");
                sb.append("    }");
                // The generated lookup streams over values(), so the entity file needs
                // java.util.Arrays whenever any column produces an enum.
                imports.add("import java.util.Arrays;");
            }

            // One list element per column; elements may contain embedded newlines, and append
            // writes them unchanged.
            content.add(sb.toString());
        });
        return content;
    }

    /**
     * Default hook keeps every field; subclasses override it to drop fields by name.
     */
    protected boolean ignoreField(String fieldName) {
        return false;
    }

    protected String idAnnotation(Table table, Set<String> imports) {
        imports.add("import javax.persistence.Id;");
        return "@Id";
    }

    /**
     * Passes false as the primary-key flag because this hook is only reached for non-key columns.
     */
    protected String columnAnnotation(Table table, Column column, Set<String> imports) {
        imports.add("import javax.persistence.Column;");
        return "@Column(name = \"" + columnName(table, column, false) + "\")";
    }

    @Override
    protected final void appendDtoData(List<String> data, Table table, String dtoName) {
        // The lambdas capture dtoName so that the three-argument DTO hooks fit the one- and
        // two-argument shapes that append expects.
        append(data, table, "dto", null,
                t -> dtoComment(t, dtoName),
                (t, u) -> dtoAnnotations(t, u, dtoName),
                (t, u) -> dtoClass(t, u, dtoName),
                (t, u) -> dtoContent(t, u, dtoName));
    }

    /**
     * Picks a prefix from the DTO name: "Add" gives 添加, "Update" gives 更新, "Query" gives 查询, and
     * any other name gets just the note. "Dto类" is then appended, so AddUserDto with note 用户 gives
     * 添加用户Dto类.
     */
    protected String dtoComment(Table table, String dtoName) {
        String note = note(table);
        String s = dtoName.startsWith("Add") ? "添加" + note : (dtoName.startsWith("Update") ? "更新" + note : (dtoName.startsWith("Query") ? "查询" + note : note));
        s = s + "Dto类";
        return "\n/**\n" +
                " * @Description " + s + "\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    protected Set<String> dtoAnnotations(Table table, Set<String> imports, String dtoName) {
        Set<String> annotations = new HashSet<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");
        annotations.add("@Accessors(chain = true)");
        annotations.add("@RequiredArgsConstructor(staticName = \"of\")");
        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import lombok.experimental.Accessors;");
        imports.add("import lombok.RequiredArgsConstructor;");
        return annotations;
    }

    /**
     * Every DTO implements Serializable, so its import is added along with the declaration.
     */
    protected String dtoClass(Table table, Set<String> imports, String dtoName) {
        String classStr = "public class " + dtoName + " implements " + "Serializable";
        imports.add("import java.io.Serializable;");
        return classStr;
    }

    /**
     * Only DTOs whose name starts with "Update" get a body: a String id field that must not be
     * blank, plus the validation imports. Add and Query DTOs are emitted empty.
     */
    protected List<String> dtoContent(Table table, Set<String> imports, String dtoName) {
        List<String> content = new LinkedList<>();
        if (dtoName.startsWith("Update")) {
            content.add("    @Valid(funcs = Validator.NONBLANK)");
            content.add("    " + "private " + "String id" + ";");
            imports.add("import shz.p.Valid;");
            imports.add("import shz.p.Validator;");
        }
        return content;
    }

    @Override
    protected final void appendVoData(List<String> data, Table table, String voName) {
        // VOs reuse the DTO pattern, with the VO name captured by each lambda.
        append(data, table, "vo", null,
                t -> voComment(t, voName),
                (t, u) -> voAnnotations(t, u, voName),
                (t, u) -> voClass(t, u, voName),
                (t, u) -> voContent(t, u, voName));
    }

    /**
     * Uses the same Add, Update and Query prefix rule as dtoComment, then appends "Vo类".
     */
    protected String voComment(Table table, String voName) {
        String note = note(table);
        String s = voName.startsWith("Add") ? "添加" + note : (voName.startsWith("Update") ? "更新" + note : (voName.startsWith("Query") ? "查询" + note : note));
        s = s + "Vo类";
        return "\n/**\n" +
                " * @Description " + s + "\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    protected Set<String> voAnnotations(Table table, Set<String> imports, String voName) {
        Set<String> annotations = new HashSet<>();
        annotations.add("@Getter");
        annotations.add("@Setter");
        annotations.add("@ToString");
        annotations.add("@Accessors(chain = true)");
        annotations.add("@RequiredArgsConstructor(staticName = \"of\")");
        imports.add("import lombok.Getter;");
        imports.add("import lombok.Setter;");
        imports.add("import lombok.ToString;");
        imports.add("import lombok.experimental.Accessors;");
        imports.add("import lombok.RequiredArgsConstructor;");
        return annotations;
    }

    /**
     * Unlike DTOs, VOs are declared without Serializable.
     */
    protected String voClass(Table table, Set<String> imports, String voName) {
        return "public class " + voName;
    }

    /**
     * Only a VO whose name starts with "Query" gets a plain String id field, with no validation
     * annotation.
     */
    protected List<String> voContent(Table table, Set<String> imports, String voName) {
        List<String> content = new LinkedList<>();
        if (voName.startsWith("Query")) {
            content.add("    " + "private " + "String id" + ";");
        }
        return content;
    }

    @Override
    protected final void appendMapperData(List<String> data, Table table) {
        append(data, table, "mapper", null, this::mapperComment, this::mapperAnnotations, this::mapperClass, this::mapperContent);
    }

    protected String mapperComment(Table table) {
        return "\n/**\n" +
                " * @Description " + urlTag(table) + "Mapper接口\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    protected Set<String> mapperAnnotations(Table table, Set<String> imports) {
        Set<String> annotations = new HashSet<>();
        annotations.add("@Repository");
        imports.add("import org.springframework.stereotype.Repository;");
        return annotations;
    }

    /**
     * The mapper extends the tk.mybatis generic Mapper typed by the entity. The entity import uses
     * the same tp sub-package that append gives the entity file, so the two paths line up.
     */
    protected String mapperClass(Table table, Set<String> imports) {
        String className = className(table);
        String tp = tp(className);
        String classStr = "public interface " + className + "Mapper extends " + "Mapper" + "<" + className + ">";
        imports.add("import " + projectPackage + ".entity" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + ";");
        imports.add("import " + "tk.mybatis.mapper.common.Mapper" + ";");
        return classStr;
    }

    protected List<String> mapperContent(Table table, Set<String> imports) {
        return new LinkedList<>();
    }

    /**
     * Mapper XML does not go through append, so it has no package line or imports. Its namespace
     * must equal the mapper interface's fully qualified name, built as projectPackage.mapper, an
     * optional tp, then ClassNameMapper.
     */
    @Override
    protected final void appendMapperXmlData(List<String> data, Table table) {
        String className = className(table);
        String tp = tp(className);
        data.add("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        data.add("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\" >");
        data.add("<mapper namespace=\"" + projectPackage + ".mapper" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + "Mapper\">");
        data.addAll(mapperXmlContent(table));
        data.add("\n</mapper>");
    }

    /**
     * Empty hook; subclasses add statement elements between the mapper tags.
     */
    protected List<String> mapperXmlContent(Table table) {
        return new LinkedList<>();
    }

    @Override
    protected final void appendServiceData(List<String> data, Table table) {
        // The service interface shares the "service" package; the implementation below adds an
        // "impl" sub-package.
        append(data, table, "service", null, this::serviceComment, this::serviceAnnotations, this::serviceClass, this::serviceContent);
    }

    protected String serviceComment(Table table) {
        return "\n/**\n" +
                " * @Description " + urlTag(table) + "接口\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    /**
     * The service interface carries no annotations, so nothing is imported for them.
     */
    protected Set<String> serviceAnnotations(Table table, Set<String> imports) {
        return new HashSet<>();
    }

    protected String serviceClass(Table table, Set<String> imports) {
        String className = className(table);
        String tp = tp(className);
        String classStr = "public interface " + className + "Service extends " + "IService" + "<" + className + ">";
        imports.add("import " + projectPackage + ".entity" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + ";");
        imports.add("import " + "com.fenreren.jdbc.IService" + ";");
        return classStr;
    }

    protected List<String> serviceContent(Table table, Set<String> imports) {
        return new LinkedList<>();
    }

    @Override
    protected final void appendServiceImplData(List<String> data, Table table) {
        // Same "service" package as the interface, with "impl" appended, which puts the
        // implementation in a separate package from its interface.
        append(data, table, "service", "impl", this::serviceImplComment, this::serviceImplAnnotations, this::serviceImplClass, this::serviceImplContent);
    }

    protected String serviceImplComment(Table table) {
        return "\n/**\n" +
                " * @Description " + urlTag(table) + "接口实现类\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    protected Set<String> serviceImplAnnotations(Table table, Set<String> imports) {
        Set<String> annotations = new HashSet<>();
        annotations.add("@Slf4j");
        annotations.add("@Service");
        imports.add("import lombok.extern.slf4j.Slf4j;");
        imports.add("import org.springframework.stereotype.Service;");
        return annotations;
    }

    /**
     * The implementation has no public modifier, so it is package-private. It extends IServiceImpl
     * for the entity and implements the generated service interface.
     */
    protected String serviceImplClass(Table table, Set<String> imports) {
        String className = className(table);
        String tp = tp(className);
        String classStr = "class " + className + "ServiceImpl extends " + "IServiceImpl<" + className + ">" + " implements " + className + "Service";
        imports.add("import " + projectPackage + ".entity" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + ";");
        // The interface import is required because the implementation sits in the impl
        // sub-package, not alongside the interface.
        imports.add("import " + projectPackage + ".service" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + "Service" + ";");
        imports.add("import " + "com.fenreren.jdbc.IServiceImpl" + ";");
        return classStr;
    }

    protected List<String> serviceImplContent(Table table, Set<String> imports) {
        List<String> content = new LinkedList<>();
        String className = className(table);
        String tp = tp(className);
        String classFieldName = classNameToFieldName(className);
        content.add("    @Autowired");
        content.add("    " + className + "Mapper" + " " + classFieldName + "Mapper" + ";");
        content.add("\n    @Autowired(required = false)");
        content.add("    " + className + "ServiceImpl (JdbcServer jdbcServer) {");
        content.add("        " + "super" + "(jdbcServer)" + ";");
        content.add("    }");

        imports.add("import " + projectPackage + ".mapper" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + "Mapper" + ";");
        imports.add("import " + "com.fenreren.jdbc.JdbcServer" + ";");
        imports.add("import " + "org.springframework.beans.factory.annotation.Autowired" + ";");

        return content;
    }

    @Override
    protected final void appendControllerData(List<String> data, Table table) {
        append(data, table, "controller", null, this::controllerComment, this::controllerAnnotations, this::controllerClass, this::controllerContent);
    }

    protected String controllerComment(Table table) {
        return "\n/**\n" +
                " * @Description " + urlTag(table) + "控制类\n" +
                " * @Author  " + user(table) + "\n" +
                " * @Date " + TimeHelp.format(Instant.now(), "yyyy/M/d H:m") + "\n" +
                " */";
    }

    /**
     * The request path comes from urlMapping and the Swagger tag from urlTag, so the suffix rules
     * in those overrides decide both.
     */
    protected Set<String> controllerAnnotations(Table table, Set<String> imports) {
        Set<String> annotations = new HashSet<>();
        String tag = urlTag(table);
        annotations.add("@RestController");
        annotations.add("@RequestMapping(\"/" + urlMapping(table) + "\")");
        annotations.add("@Api(value = \"" + tag + "\", tags = " + "\"" + tag + "\")");
        imports.add("import org.springframework.web.bind.annotation.RestController;");
        imports.add("import org.springframework.web.bind.annotation.RequestMapping;");
        imports.add("import io.swagger.annotations.Api;");
        return annotations;
    }

    protected String controllerClass(Table table, Set<String> imports) {
        String className = className(table);
        return "public class " + className + "Controller";
    }

    /**
     * The controller body only injects the service interface; no endpoints are generated.
     */
    protected List<String> controllerContent(Table table, Set<String> imports) {
        List<String> content = new LinkedList<>();
        String className = className(table);
        String tp = tp(className);
        String classFieldName = classNameToFieldName(className);
        content.add("    @Autowired");
        content.add("    " + className + "Service" + " " + classFieldName + "Service" + ";");
        imports.add("import " + projectPackage + ".service" + (R.isBlank(tp) ? "" : "." + tp) + "." + className + "Service" + ";");
        imports.add("import " + "org.springframework.beans.factory.annotation.Autowired" + ";");
        return content;
    }

    /**
     * Clears the service and controller bits for any table whose name contains DETAIL in any
     * letter case. For example order_detail becomes ORDER_DETAIL and matches, while the other file
     * bits from the base class are left as they were.
     */
    @Override
    protected long flags(Table table) {
        long flags = super.flags(table);
        String tableName = tableName(table);
        if (tableName.toUpperCase().contains("DETAIL")) {
            flags = flags & ~FILE_SERVICE;
            flags = flags & ~FILE_CONTROLLER;
        }
        return flags;
    }

    /**
     * Always asks for three DTOs, AddXDto, UpdateXDto and QueryXDto, which drive the prefix rules
     * in dtoComment and dtoContent.
     */
    @Override
    protected Set<String> dtoNames(Table table) {
        String className = className(table);
        return ToSet.asSet("Add" + className + "Dto",
                "Update" + className + "Dto",
                "Query" + className + "Dto");
    }

    /**
     * Only one VO, QueryXVo, is requested, which is the case voContent gives an id field.
     */
    @Override
    protected Set<String> voNames(Table table) {
        String className = className(table);
        return ToSet.asSet("Query" + className + "Vo");
    }

    /**
     * Drops a trailing "_info" from the base mapping, checked without regard to case while the
     * original casing is kept. user_info gives user, and USER_INFO gives USER, because the five
     * characters are cut from the unchanged string.
     */
    @Override
    protected String urlMapping(Table table) {
        String s = super.urlMapping(table);
        return s.toLowerCase().endsWith("_info") ? s.substring(0, s.length() - 5) : s;
    }

    /**
     * Replaces one trailing 表 with 管理, so 用户表 becomes 用户管理; a blank tag or one without that suffix
     * is returned unchanged.
     */
    @Override
    protected String urlTag(Table table) {
        String tag = super.urlTag(table);
        if (Validator.nonBlank(tag) && tag.endsWith("表")) {
            tag = tag.substring(0, tag.length() - 1) + "管理";
        }
        return tag;
    }

    /**
     * Strips one trailing 表 so that notes read naturally inside DTO and VO descriptions, for
     * example 用户表 becomes 用户.
     */
    @Override
    protected String note(Table table) {
        String note = super.note(table);
        if (Validator.nonBlank(note) && note.endsWith("表")) {
            note = note.substring(0, note.length() - 1);
        }
        return note;
    }
}
