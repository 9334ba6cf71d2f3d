/*
 * The Cypher grammar read by org.quarevio.cypher.CypherReader.
 *
 * openCypher 9's syntax, with: CALL { } subqueries with import lists and OPTIONAL CALL, FOREACH, COUNT { },
 * EXISTS { } over reading clauses, reduce(), map projections, quantified path patterns,
 * quantified relationships, the =~ operator, octal (0o17 / 017) and hex (0x1f) integers,
 * and keywords usable as variable names (shortestPath, allShortestPaths, reduce, foreach, call,
 * yield, end).
 *
 * Conventions the reader relies on:
 *  - whitespace and comments form a real SP token on the default channel, so that the text of
 *    an expression keeps its spacing (`a + b`);
 *  - no alternative labels and no element labels; accessors are those ANTLR derives from the
 *    rule bodies (a child present in every alternative gets a non-null accessor, a child that
 *    may occur more than once gets a list accessor);
 *  - no rule begins or ends with an optional SP unless noted, so that the text of a context
 *    never carries the surrounding whitespace.
 */
grammar Cypher;

// ============================================================================
// Statements and queries
// ============================================================================

oC_Cypher : SP? oC_Statement ( SP? ';' )? SP? EOF ;

oC_Statement : oC_Query ;

oC_Query : oC_RegularQuery
         | oC_StandaloneCall
         ;

oC_RegularQuery : oC_SingleQuery ( SP? oC_Union )* ;

oC_Union : ( UNION SP ALL SP? oC_SingleQuery )
         | ( UNION SP? oC_SingleQuery )
         ;

oC_SingleQuery : oC_SinglePartQuery
               | oC_MultiPartQuery
               ;

// A CALL { } subquery is both a reading and an updating clause: where both readings fit, the
// first alternative (reading) is taken; the reader builds the same clause either way.
oC_SinglePartQuery : ( ( oC_ReadingClause SP? )* oC_Return )
                   | ( ( oC_ReadingClause SP? )* oC_UpdatingClause ( SP? oC_UpdatingClause )* ( SP? oC_Return )? )
                   ;

oC_MultiPartQuery : ( ( oC_ReadingClause SP? )* ( oC_UpdatingClause SP? )* oC_With SP? )+ oC_SinglePartQuery ;

oC_UpdatingClause : oC_Create
                  | oC_Merge
                  | oC_Delete
                  | oC_Set
                  | oC_Remove
                  | oC_Foreach
                  | oC_SubqueryCall
                  ;

oC_Foreach : FOREACH SP? '(' SP? oC_Variable SP? IN SP? oC_Expression SP? '|' ( SP? oC_UpdatingClause )+ SP? ')' ;

oC_ReadingClause : oC_Match
                 | oC_Unwind
                 | oC_InQueryCall
                 | oC_SubqueryCall
                 ;

// CALL { … }, CALL (a, b) { … }, CALL (*) { … }, CALL () { … }, OPTIONAL CALL …
oC_SubqueryCall : ( OPTIONAL SP )? CALL SP? ( '(' SP? ( '*' SP? | ( oC_Variable SP? ( ',' SP? oC_Variable SP? )* ) )? ')' SP? )?
                  '{' SP? oC_RegularQuery SP? '}' ;

oC_Match : ( OPTIONAL SP )? MATCH SP? oC_Pattern ( SP? oC_Where )? ;

oC_Unwind : UNWIND SP? oC_Expression SP AS SP oC_Variable ;

oC_Merge : MERGE SP? oC_PatternPart ( SP oC_MergeAction )* ;

oC_MergeAction : ( ON SP MATCH SP oC_Set )
               | ( ON SP CREATE SP oC_Set )
               ;

oC_Create : CREATE SP? oC_Pattern ;

oC_Set : SET SP? oC_SetItem ( SP? ',' SP? oC_SetItem )* ;

oC_SetItem : ( oC_PropertyExpression SP? '=' SP? oC_Expression )
           | ( oC_Variable SP? '=' SP? oC_Expression )
           | ( oC_Variable SP? '+=' SP? oC_Expression )
           | ( oC_Variable SP? oC_NodeLabels )
           ;

oC_Delete : ( DETACH SP )? DELETE SP? oC_Expression ( SP? ',' SP? oC_Expression )* ;

oC_Remove : REMOVE SP oC_RemoveItem ( SP? ',' SP? oC_RemoveItem )* ;

oC_RemoveItem : ( oC_Variable SP? oC_NodeLabels )
              | oC_PropertyExpression
              ;

oC_InQueryCall : CALL SP oC_ExplicitProcedureInvocation ( SP? YIELD SP oC_YieldItems )? ;

oC_StandaloneCall : CALL SP ( oC_ExplicitProcedureInvocation | oC_ImplicitProcedureInvocation ) ( SP? YIELD SP ( '*' | oC_YieldItems ) )? ;

oC_YieldItems : oC_YieldItem ( SP? ',' SP? oC_YieldItem )* ( SP? oC_Where )? ;

oC_YieldItem : ( oC_ProcedureResultField SP AS SP )? oC_Variable ;

oC_With : WITH oC_ProjectionBody ( SP? oC_Where )? ;

oC_Return : RETURN oC_ProjectionBody ;

// Begins with the whitespace after WITH / RETURN, as in openCypher.
oC_ProjectionBody : ( SP? DISTINCT )? SP? oC_ProjectionItems ( SP oC_Order )? ( SP oC_Skip )? ( SP oC_Limit )? ;

oC_ProjectionItems : ( '*' ( SP? ',' SP? oC_ProjectionItem )* )
                   | ( oC_ProjectionItem ( SP? ',' SP? oC_ProjectionItem )* )
                   ;

oC_ProjectionItem : ( oC_Expression SP AS SP oC_Variable )
                  | oC_Expression
                  ;

oC_Order : ORDER SP BY SP oC_SortItem ( SP? ',' SP? oC_SortItem )* ;

oC_Skip : L_SKIP SP? oC_Expression ;

oC_Limit : LIMIT SP? oC_Expression ;

oC_SortItem : oC_Expression ( SP? ( ASCENDING | ASC | DESCENDING | DESC ) )? ;

oC_Where : WHERE SP? oC_Expression ;

// ============================================================================
// Patterns
// ============================================================================

oC_Pattern : oC_PatternPart ( SP? ',' SP? oC_PatternPart )* ;

oC_PatternPart : ( oC_Variable SP? '=' SP? oC_AnonymousPatternPart )
               | oC_AnonymousPatternPart
               ;

oC_AnonymousPatternPart : oC_ShortestPathPattern
                        | oC_PatternElement
                        ;

oC_ShortestPathPattern : ( SHORTESTPATH SP? '(' SP? oC_PatternElement SP? ')' )
                       | ( ALLSHORTESTPATHS SP? '(' SP? oC_PatternElement SP? ')' )
                       ;

// Nodes, relationship chains and quantified path patterns in any order; the reader checks
// that they alternate properly.
oC_PatternElement : ( ( oC_NodePattern | oC_QuantifiedPathPattern ) ( SP? ( oC_PatternElementChain | oC_QuantifiedPathPattern | oC_NodePattern ) )* )
                  | ( '(' SP? oC_PatternElement SP? ')' )
                  ;

// ((a)-[r]->(b) WHERE …){1,3}
oC_QuantifiedPathPattern : '(' SP? oC_PatternElement ( SP? oC_Where )? SP? ')' SP? oC_PathQuantifier ;

oC_RelationshipsPattern : oC_NodePattern ( SP? oC_PatternElementChain )+ ;

oC_NodePattern : '(' SP? ( oC_Variable SP? )? ( oC_NodeLabels SP? )? ( oC_Properties SP? )? ')' ;

// -[r]->(b), and a quantified relationship -[r]->{2,}(b)
oC_PatternElementChain : oC_RelationshipPattern SP? ( oC_PathQuantifier SP? )? oC_NodePattern ;

// {n}, {n,m}, {,m}, {n,}, + and *
oC_PathQuantifier : ( '{' SP? ( oC_IntegerLiteral SP? )? ( ',' SP? ( oC_IntegerLiteral SP? )? )? '}' )
                  | '+'
                  | '*'
                  ;

oC_RelationshipPattern : ( oC_LeftArrowHead SP? oC_Dash SP? oC_RelationshipDetail? SP? oC_Dash SP? oC_RightArrowHead )
                       | ( oC_LeftArrowHead SP? oC_Dash SP? oC_RelationshipDetail? SP? oC_Dash )
                       | ( oC_Dash SP? oC_RelationshipDetail? SP? oC_Dash SP? oC_RightArrowHead )
                       | ( oC_Dash SP? oC_RelationshipDetail? SP? oC_Dash )
                       ;

oC_RelationshipDetail : '[' SP? ( oC_Variable SP? )? ( oC_RelationshipTypes SP? )? ( oC_RangeLiteral SP? )? ( oC_Properties SP? )? ']' ;

oC_Properties : oC_MapLiteral
              | oC_Parameter
              ;

oC_RelationshipTypes : ':' SP? oC_RelTypeName ( SP? '|' ':'? SP? oC_RelTypeName )* ;

oC_NodeLabels : oC_NodeLabel ( SP? oC_NodeLabel )* ;

oC_NodeLabel : ':' SP? oC_LabelName ;

oC_RangeLiteral : '*' ( SP? oC_IntegerLiteral )? ( SP? '..' ( SP? oC_IntegerLiteral )? )? ;

oC_LabelName : oC_SchemaName ;

oC_RelTypeName : oC_SchemaName ;

oC_PropertyExpression : oC_Atom ( SP? oC_PropertyLookup )+ ;

// ============================================================================
// Expressions
// ============================================================================

oC_Expression : oC_OrExpression ;

oC_OrExpression : oC_XorExpression ( SP? OR SP? oC_XorExpression )* ;

oC_XorExpression : oC_AndExpression ( SP? XOR SP? oC_AndExpression )* ;

oC_AndExpression : oC_NotExpression ( SP? AND SP? oC_NotExpression )* ;

oC_NotExpression : ( NOT SP? )* oC_ComparisonExpression ;

oC_ComparisonExpression : oC_StringListNullPredicateExpression ( SP? oC_PartialComparisonExpression )* ;

oC_PartialComparisonExpression : ( '=' SP? oC_StringListNullPredicateExpression )
                               | ( '<>' SP? oC_StringListNullPredicateExpression )
                               | ( '<' SP? oC_StringListNullPredicateExpression )
                               | ( '>' SP? oC_StringListNullPredicateExpression )
                               | ( '<=' SP? oC_StringListNullPredicateExpression )
                               | ( '>=' SP? oC_StringListNullPredicateExpression )
                               ;

oC_StringListNullPredicateExpression : oC_AddOrSubtractExpression ( oC_StringPredicateExpression | oC_ListPredicateExpression | oC_NullPredicateExpression )* ;

// These three take the whitespace before their keyword.
oC_StringPredicateExpression : ( ( SP? STARTS SP WITH ) | ( SP? ENDS SP WITH ) | ( SP? CONTAINS ) | ( SP? '=~' ) ) SP? oC_AddOrSubtractExpression ;

oC_ListPredicateExpression : SP? IN SP? oC_AddOrSubtractExpression ;

oC_NullPredicateExpression : ( SP? IS SP NULL )
                           | ( SP? IS SP NOT SP NULL )
                           ;

oC_AddOrSubtractExpression : oC_MultiplyDivideModuloExpression ( ( SP? '+' SP? oC_MultiplyDivideModuloExpression ) | ( SP? '-' SP? oC_MultiplyDivideModuloExpression ) )* ;

oC_MultiplyDivideModuloExpression : oC_PowerOfExpression ( ( SP? '*' SP? oC_PowerOfExpression ) | ( SP? '/' SP? oC_PowerOfExpression ) | ( SP? '%' SP? oC_PowerOfExpression ) )* ;

oC_PowerOfExpression : oC_UnaryAddOrSubtractExpression ( SP? '^' SP? oC_UnaryAddOrSubtractExpression )* ;

oC_UnaryAddOrSubtractExpression : oC_NonArithmeticOperatorExpression
                                | ( ( '+' | '-' ) SP? oC_NonArithmeticOperatorExpression )
                                ;

oC_NonArithmeticOperatorExpression : oC_Atom ( ( SP? oC_ListOperatorExpression ) | ( SP? oC_PropertyLookup ) )* ( SP? oC_NodeLabels )? ;

oC_ListOperatorExpression : ( '[' SP? oC_Expression SP? ']' )
                          | ( '[' SP? ( oC_Expression SP? )? '..' SP? ( oC_Expression SP? )? ']' )
                          ;

oC_PropertyLookup : '.' SP? oC_PropertyKeyName ;

// The list comprehension stands before the literal so that `[x IN list]` reads as a
// comprehension, as in Neo4j.
oC_Atom : oC_ListComprehension
        | oC_Literal
        | oC_Parameter
        | oC_CaseExpression
        | ( COUNT SP? '(' SP? '*' SP? ')' )
        | oC_PatternComprehension
        | oC_Quantifier
        | oC_Reduce
        | oC_PatternPredicate
        | oC_ParenthesizedExpression
        | oC_FunctionInvocation
        | oC_ExistentialSubquery
        | oC_CountSubquery
        | oC_MapProjection
        | oC_Variable
        ;

// reduce(acc = initial, v IN list | step)
oC_Reduce : REDUCE SP? '(' SP? oC_Variable SP? '=' SP? oC_Expression SP? ',' SP? oC_IdInColl SP? '|' SP? oC_Expression SP? ')' ;

// v{ key: expression, .key, variable, .* }
oC_MapProjection : oC_Variable SP? '{' SP? ( oC_MapProjectionElement SP? ( ',' SP? oC_MapProjectionElement SP? )* )? '}' ;

oC_MapProjectionElement : ( oC_PropertyKeyName SP? ':' SP? oC_Expression )
                        | ( '.' SP? oC_PropertyKeyName )
                        | oC_Variable
                        | ( '.' SP? '*' )
                        ;

oC_CaseExpression : ( ( CASE ( SP? oC_CaseAlternative )+ ) | ( CASE SP? oC_Expression ( SP? oC_CaseAlternative )+ ) ) ( SP? ELSE SP? oC_Expression )? SP? END ;

oC_CaseAlternative : WHEN SP? oC_Expression SP? THEN SP? oC_Expression ;

oC_ListComprehension : '[' SP? oC_FilterExpression ( SP? '|' SP? oC_Expression )? SP? ']' ;

oC_PatternComprehension : '[' SP? ( oC_Variable SP? '=' SP? )? oC_RelationshipsPattern SP? ( oC_Where SP? )? '|' SP? oC_Expression SP? ']' ;

oC_Quantifier : ( ALL SP? '(' SP? oC_FilterExpression SP? ')' )
              | ( ANY SP? '(' SP? oC_FilterExpression SP? ')' )
              | ( NONE SP? '(' SP? oC_FilterExpression SP? ')' )
              | ( SINGLE SP? '(' SP? oC_FilterExpression SP? ')' )
              ;

oC_FilterExpression : oC_IdInColl ( SP? oC_Where )? ;

oC_PatternPredicate : oC_RelationshipsPattern ;

oC_ParenthesizedExpression : '(' SP? oC_Expression SP? ')' ;

oC_IdInColl : oC_Variable SP? IN SP? oC_Expression ;

oC_FunctionInvocation : oC_FunctionName SP? '(' SP? ( DISTINCT SP? )? ( oC_Expression SP? ( ',' SP? oC_Expression SP? )* )? ')' ;

oC_FunctionName : oC_Namespace oC_SymbolicName ;

// EXISTS { query } | EXISTS { reading clauses } | EXISTS { pattern WHERE … }
oC_ExistentialSubquery : EXISTS SP? '{' SP? ( oC_RegularQuery | oC_SubqueryReadings | ( oC_Pattern ( SP? oC_Where )? ) ) SP? '}' ;

oC_CountSubquery : COUNT SP? '{' SP? ( oC_RegularQuery | oC_SubqueryReadings | ( oC_Pattern ( SP? oC_Where )? ) ) SP? '}' ;

oC_SubqueryReadings : oC_ReadingClause ( SP? oC_ReadingClause )* ;

oC_ExplicitProcedureInvocation : oC_ProcedureName SP? '(' SP? ( oC_Expression SP? ( ',' SP? oC_Expression SP? )* )? ')' ;

oC_ImplicitProcedureInvocation : oC_ProcedureName ;

oC_ProcedureResultField : oC_SymbolicName ;

oC_ProcedureName : oC_Namespace oC_SymbolicName ;

oC_Namespace : ( oC_SymbolicName '.' )* ;

// ============================================================================
// Names and literals
// ============================================================================

oC_Variable : oC_SymbolicName
            | oC_KeywordVariable
            ;

// Keywords that may still name a variable.
oC_KeywordVariable : SHORTESTPATH
                   | ALLSHORTESTPATHS
                   | REDUCE
                   | FOREACH
                   | CALL
                   | YIELD
                   | END
                   ;

oC_Literal : oC_BooleanLiteral
           | NULL
           | oC_NumberLiteral
           | StringLiteral
           | oC_ListLiteral
           | oC_MapLiteral
           ;

oC_BooleanLiteral : TRUE
                  | FALSE
                  ;

oC_NumberLiteral : oC_DoubleLiteral
                 | oC_IntegerLiteral
                 ;

oC_IntegerLiteral : HexInteger
                  | OctalInteger
                  | DecimalInteger
                  ;

oC_DoubleLiteral : ExponentDecimalReal
                 | RegularDecimalReal
                 ;

oC_ListLiteral : '[' SP? ( oC_Expression SP? ( ',' SP? oC_Expression SP? )* )? ']' ;

oC_MapLiteral : '{' SP? ( oC_PropertyKeyName SP? ':' SP? oC_Expression SP? ( ',' SP? oC_PropertyKeyName SP? ':' SP? oC_Expression SP? )* )? '}' ;

oC_PropertyKeyName : oC_SchemaName ;

oC_Parameter : '$' ( oC_SchemaName | DecimalInteger ) ;

oC_SchemaName : oC_SymbolicName
              | oC_ReservedWord
              ;

oC_ReservedWord : ALL
                | ASC
                | ASCENDING
                | BY
                | CREATE
                | DELETE
                | DESC
                | DESCENDING
                | DETACH
                | EXISTS
                | LIMIT
                | MATCH
                | MERGE
                | ON
                | OPTIONAL
                | ORDER
                | REMOVE
                | RETURN
                | SET
                | L_SKIP
                | WHERE
                | WITH
                | UNION
                | UNWIND
                | AND
                | AS
                | CONTAINS
                | DISTINCT
                | ENDS
                | IN
                | IS
                | NOT
                | OR
                | STARTS
                | XOR
                | CASE
                | ELSE
                | END
                | THEN
                | WHEN
                | TRUE
                | FALSE
                | NULL
                | CALL
                | YIELD
                | FOREACH
                | REDUCE
                | SHORTESTPATH
                | ALLSHORTESTPATHS
                ;

oC_SymbolicName : UnescapedSymbolicName
                | EscapedSymbolicName
                | COUNT
                | ANY
                | NONE
                | SINGLE
                ;

oC_LeftArrowHead : '<' | '\u27E8' | '\u3008' | '\uFE64' | '\uFF1C' ;

oC_RightArrowHead : '>' | '\u27E9' | '\u3009' | '\uFE65' | '\uFF1E' ;

oC_Dash : '-' | '\u00AD' | '\u2010' | '\u2011' | '\u2012' | '\u2013' | '\u2014' | '\u2015' | '\u2212' | '\uFE58' | '\uFE63' | '\uFF0D' ;

// ============================================================================
// Lexer
// ============================================================================

// Keywords, case-insensitive. They stand before UnescapedSymbolicName so that they win.
UNION : U N I O N ;
ALL : A L L ;
OPTIONAL : O P T I O N A L ;
MATCH : M A T C H ;
UNWIND : U N W I N D ;
AS : A S ;
MERGE : M E R G E ;
ON : O N ;
CREATE : C R E A T E ;
SET : S E T ;
DETACH : D E T A C H ;
DELETE : D E L E T E ;
REMOVE : R E M O V E ;
CALL : C A L L ;
YIELD : Y I E L D ;
WITH : W I T H ;
RETURN : R E T U R N ;
DISTINCT : D I S T I N C T ;
ORDER : O R D E R ;
BY : B Y ;
L_SKIP : S K I P ;
LIMIT : L I M I T ;
ASCENDING : A S C E N D I N G ;
ASC : A S C ;
DESCENDING : D E S C E N D I N G ;
DESC : D E S C ;
WHERE : W H E R E ;
OR : O R ;
XOR : X O R ;
AND : A N D ;
NOT : N O T ;
STARTS : S T A R T S ;
ENDS : E N D S ;
CONTAINS : C O N T A I N S ;
IN : I N ;
IS : I S ;
NULL : N U L L ;
COUNT : C O U N T ;
CASE : C A S E ;
ELSE : E L S E ;
END : E N D ;
WHEN : W H E N ;
THEN : T H E N ;
ANY : A N Y ;
NONE : N O N E ;
SINGLE : S I N G L E ;
EXISTS : E X I S T S ;
TRUE : T R U E ;
FALSE : F A L S E ;
FOREACH : F O R E A C H ;
REDUCE : R E D U C E ;
SHORTESTPATH : S H O R T E S T P A T H ;
ALLSHORTESTPATHS : A L L S H O R T E S T P A T H S ;

// Strings. An escape is one of \\ \' \" \b \f \n \r \t, \u and four hex digits, or \U and eight.
StringLiteral : ( '"' ( ~["\\] | EscapedChar )* '"' )
              | ( '\'' ( ~['\\] | EscapedChar )* '\'' )
              ;

fragment EscapedChar : '\\' ( '\\' | '\'' | '"' | 'b' | 'f' | 'n' | 'r' | 't'
                            | ( 'u' HexDigit HexDigit HexDigit HexDigit )
                            | ( 'U' HexDigit HexDigit HexDigit HexDigit HexDigit HexDigit HexDigit HexDigit )
                            ) ;

// Numbers. Hexadecimal after a lowercase 0x; octal after 0o or a leading zero.
HexInteger : '0x' HexDigit+ ;

DecimalInteger : ZeroDigit
               | ( NonZeroDigit Digit* )
               ;

OctalInteger : ( '0o' OctDigit+ )
             | ( ZeroDigit OctDigit+ )
             ;

ExponentDecimalReal : ( Digit+ | ( Digit+ '.' Digit+ ) | ( '.' Digit+ ) ) E [+-]? Digit+ ;

RegularDecimalReal : Digit* '.' Digit+ ;

// Names.
UnescapedSymbolicName : IdentifierStart IdentifierPart* ;

EscapedSymbolicName : ( '`' ~[`]* '`' )+ ;

// Whitespace and comments: one token on the default channel.
SP : ( WHITESPACE | Comment )+ ;

fragment WHITESPACE : [ \t\n\u000B\f\r\u001C\u001D\u001E\u001F\u00A0\u1680\u180E\u2000-\u200A\u2028\u2029\u202F\u205F\u3000] ;

fragment Comment : ( '/*' .*? '*/' )
                 | ( '//' ~[\r\n]* )
                 ;

fragment IdentifierStart : [\p{ID_Start}\p{Pc}] ;

fragment IdentifierPart : [\p{ID_Continue}\p{Sc}] ;

fragment HexDigit : Digit | [a-fA-F] ;

fragment Digit : ZeroDigit | NonZeroDigit ;

fragment NonZeroDigit : [1-9] ;

fragment OctDigit : [0-7] ;

fragment ZeroDigit : '0' ;

fragment A : [aA] ;
fragment B : [bB] ;
fragment C : [cC] ;
fragment D : [dD] ;
fragment E : [eE] ;
fragment F : [fF] ;
fragment G : [gG] ;
fragment H : [hH] ;
fragment I : [iI] ;
fragment J : [jJ] ;
fragment K : [kK] ;
fragment L : [lL] ;
fragment M : [mM] ;
fragment N : [nN] ;
fragment O : [oO] ;
fragment P : [pP] ;
fragment Q : [qQ] ;
fragment R : [rR] ;
fragment S : [sS] ;
fragment T : [tT] ;
fragment U : [uU] ;
fragment V : [vV] ;
fragment W : [wW] ;
fragment X : [xX] ;
fragment Y : [yY] ;
fragment Z : [zZ] ;
