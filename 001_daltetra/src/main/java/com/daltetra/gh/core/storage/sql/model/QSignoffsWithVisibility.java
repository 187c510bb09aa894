/*
 * Describes a set-returning SQL function as a Querydsl relation with one untyped column. It also
 * builds the text that calls that function on another expression, passing a status and a
 * comparison operator as TEXT arguments using the PostgreSQL :: cast.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

public class QSignoffsWithVisibility extends RelationalPathBase<QSignoffsWithVisibility> {

    private static final String functionName = "signoffs_with_visibility";
    private static final long serialVersionUID = -695515451;

    /**
     * Shared instance whose alias is the function name itself.
     */
    public static final QSignoffsWithVisibility signoffWithVisibility = new QSignoffsWithVisibility(functionName);

    public final SimplePath<java.lang.Object> signoffsWithVisibility = createSimple("signoffsWithVisibility", Object.class);

    public QSignoffsWithVisibility(String variable) {
        super(QSignoffsWithVisibility.class, PathMetadataFactory.forVariable(variable), "public", functionName);
        addMetadata();
    }

    public void addMetadata() {
        // Sets column position 0, JDBC type code 1111 (Types.OTHER) and size Integer.MAX_VALUE, so
        // the value is read as a plain Object.
        addMetadata(signoffsWithVisibility, ColumnMetadata.named("signoffs_with_visibility").withIndex(0).ofType(1111).withSize(2147483647));
    }

    /**
     * Example: status approved and negateOperator true render as the function name applied to
     * sourceTable in place of {0}, then 'approved'::TEXT, then a TEXT literal carrying !=. A null
     * status becomes the text null through String.valueOf.
     */
    public static SimpleTemplate<Object> asFunctionExpression(Expression<?> sourceTable, String signoffStatus, boolean negateOperator) {
        // Quotes are doubled so the status stays inside its SQL string literal
        String escapedStatus = String.valueOf(signoffStatus).replace("'", "''");
        return Expressions.template(Object.class, functionName + "({0}, '"+escapedStatus+"'::TEXT, ' " + (negateOperator ? "!=" : "==") + "'::TEXT)", sourceTable);
    }

}
