package org.quarevio.cypher.grammar

import org.antlr.v4.kotlinruntime.tree.ParseTreeVisitor
import org.quarevio.cypher.grammar.CypherParser.*

/**
 * This interface defines a complete generic visitor for a parse tree
 * produced by [CypherParser].
 *
 * @param <T> The return type of the visit operation. Use [Unit] for
 * operations with no return type.
 */
public interface CypherVisitor<T> : ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by [CypherParser.oC_Cypher].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Cypher(ctx: OC_CypherContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Statement].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Statement(ctx: OC_StatementContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Query].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Query(ctx: OC_QueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RegularQuery].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RegularQuery(ctx: OC_RegularQueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Union].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Union(ctx: OC_UnionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SingleQuery].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SingleQuery(ctx: OC_SingleQueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SinglePartQuery].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SinglePartQuery(ctx: OC_SinglePartQueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_MultiPartQuery].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_MultiPartQuery(ctx: OC_MultiPartQueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_UpdatingClause].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_UpdatingClause(ctx: OC_UpdatingClauseContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Foreach].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Foreach(ctx: OC_ForeachContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ReadingClause].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ReadingClause(ctx: OC_ReadingClauseContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SubqueryCall].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SubqueryCall(ctx: OC_SubqueryCallContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Match].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Match(ctx: OC_MatchContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Unwind].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Unwind(ctx: OC_UnwindContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Merge].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Merge(ctx: OC_MergeContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_MergeAction].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_MergeAction(ctx: OC_MergeActionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Create].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Create(ctx: OC_CreateContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Set].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Set(ctx: OC_SetContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SetItem].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SetItem(ctx: OC_SetItemContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Delete].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Delete(ctx: OC_DeleteContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Remove].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Remove(ctx: OC_RemoveContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RemoveItem].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RemoveItem(ctx: OC_RemoveItemContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_InQueryCall].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_InQueryCall(ctx: OC_InQueryCallContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_StandaloneCall].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_StandaloneCall(ctx: OC_StandaloneCallContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_YieldItems].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_YieldItems(ctx: OC_YieldItemsContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_YieldItem].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_YieldItem(ctx: OC_YieldItemContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_With].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_With(ctx: OC_WithContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Return].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Return(ctx: OC_ReturnContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ProjectionBody].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ProjectionBody(ctx: OC_ProjectionBodyContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ProjectionItems].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ProjectionItems(ctx: OC_ProjectionItemsContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ProjectionItem].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ProjectionItem(ctx: OC_ProjectionItemContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Order].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Order(ctx: OC_OrderContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Skip].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Skip(ctx: OC_SkipContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Limit].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Limit(ctx: OC_LimitContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SortItem].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SortItem(ctx: OC_SortItemContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Where].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Where(ctx: OC_WhereContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Pattern].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Pattern(ctx: OC_PatternContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PatternPart].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PatternPart(ctx: OC_PatternPartContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_AnonymousPatternPart].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_AnonymousPatternPart(ctx: OC_AnonymousPatternPartContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ShortestPathPattern].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ShortestPathPattern(ctx: OC_ShortestPathPatternContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PatternElement].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PatternElement(ctx: OC_PatternElementContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_QuantifiedPathPattern].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_QuantifiedPathPattern(ctx: OC_QuantifiedPathPatternContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RelationshipsPattern].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RelationshipsPattern(ctx: OC_RelationshipsPatternContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NodePattern].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NodePattern(ctx: OC_NodePatternContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PatternElementChain].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PatternElementChain(ctx: OC_PatternElementChainContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PathQuantifier].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PathQuantifier(ctx: OC_PathQuantifierContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RelationshipPattern].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RelationshipPattern(ctx: OC_RelationshipPatternContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RelationshipDetail].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RelationshipDetail(ctx: OC_RelationshipDetailContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Properties].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Properties(ctx: OC_PropertiesContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RelationshipTypes].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RelationshipTypes(ctx: OC_RelationshipTypesContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NodeLabels].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NodeLabels(ctx: OC_NodeLabelsContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NodeLabel].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NodeLabel(ctx: OC_NodeLabelContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RangeLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RangeLiteral(ctx: OC_RangeLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_LabelName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_LabelName(ctx: OC_LabelNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RelTypeName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RelTypeName(ctx: OC_RelTypeNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PropertyExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PropertyExpression(ctx: OC_PropertyExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Expression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Expression(ctx: OC_ExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_OrExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_OrExpression(ctx: OC_OrExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_XorExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_XorExpression(ctx: OC_XorExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_AndExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_AndExpression(ctx: OC_AndExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NotExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NotExpression(ctx: OC_NotExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ComparisonExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ComparisonExpression(ctx: OC_ComparisonExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PartialComparisonExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PartialComparisonExpression(ctx: OC_PartialComparisonExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_StringListNullPredicateExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_StringListNullPredicateExpression(ctx: OC_StringListNullPredicateExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_StringPredicateExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_StringPredicateExpression(ctx: OC_StringPredicateExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ListPredicateExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ListPredicateExpression(ctx: OC_ListPredicateExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NullPredicateExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NullPredicateExpression(ctx: OC_NullPredicateExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_AddOrSubtractExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_AddOrSubtractExpression(ctx: OC_AddOrSubtractExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_MultiplyDivideModuloExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_MultiplyDivideModuloExpression(ctx: OC_MultiplyDivideModuloExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PowerOfExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PowerOfExpression(ctx: OC_PowerOfExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_UnaryAddOrSubtractExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_UnaryAddOrSubtractExpression(ctx: OC_UnaryAddOrSubtractExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NonArithmeticOperatorExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NonArithmeticOperatorExpression(ctx: OC_NonArithmeticOperatorExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ListOperatorExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ListOperatorExpression(ctx: OC_ListOperatorExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PropertyLookup].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PropertyLookup(ctx: OC_PropertyLookupContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Atom].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Atom(ctx: OC_AtomContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Reduce].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Reduce(ctx: OC_ReduceContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_MapProjection].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_MapProjection(ctx: OC_MapProjectionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_MapProjectionElement].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_MapProjectionElement(ctx: OC_MapProjectionElementContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_CaseExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_CaseExpression(ctx: OC_CaseExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_CaseAlternative].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_CaseAlternative(ctx: OC_CaseAlternativeContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ListComprehension].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ListComprehension(ctx: OC_ListComprehensionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PatternComprehension].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PatternComprehension(ctx: OC_PatternComprehensionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Quantifier].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Quantifier(ctx: OC_QuantifierContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_FilterExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_FilterExpression(ctx: OC_FilterExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PatternPredicate].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PatternPredicate(ctx: OC_PatternPredicateContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ParenthesizedExpression].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ParenthesizedExpression(ctx: OC_ParenthesizedExpressionContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_IdInColl].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_IdInColl(ctx: OC_IdInCollContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_FunctionInvocation].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_FunctionInvocation(ctx: OC_FunctionInvocationContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_FunctionName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_FunctionName(ctx: OC_FunctionNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ExistentialSubquery].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ExistentialSubquery(ctx: OC_ExistentialSubqueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_CountSubquery].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_CountSubquery(ctx: OC_CountSubqueryContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SubqueryReadings].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SubqueryReadings(ctx: OC_SubqueryReadingsContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ExplicitProcedureInvocation].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ExplicitProcedureInvocation(ctx: OC_ExplicitProcedureInvocationContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ImplicitProcedureInvocation].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ImplicitProcedureInvocation(ctx: OC_ImplicitProcedureInvocationContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ProcedureResultField].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ProcedureResultField(ctx: OC_ProcedureResultFieldContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ProcedureName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ProcedureName(ctx: OC_ProcedureNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Namespace].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Namespace(ctx: OC_NamespaceContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Variable].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Variable(ctx: OC_VariableContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_KeywordVariable].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_KeywordVariable(ctx: OC_KeywordVariableContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Literal].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Literal(ctx: OC_LiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_BooleanLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_BooleanLiteral(ctx: OC_BooleanLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_NumberLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_NumberLiteral(ctx: OC_NumberLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_IntegerLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_IntegerLiteral(ctx: OC_IntegerLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_DoubleLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_DoubleLiteral(ctx: OC_DoubleLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ListLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ListLiteral(ctx: OC_ListLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_MapLiteral].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_MapLiteral(ctx: OC_MapLiteralContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_PropertyKeyName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_PropertyKeyName(ctx: OC_PropertyKeyNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Parameter].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Parameter(ctx: OC_ParameterContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SchemaName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SchemaName(ctx: OC_SchemaNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_ReservedWord].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_ReservedWord(ctx: OC_ReservedWordContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_SymbolicName].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_SymbolicName(ctx: OC_SymbolicNameContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_LeftArrowHead].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_LeftArrowHead(ctx: OC_LeftArrowHeadContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_RightArrowHead].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_RightArrowHead(ctx: OC_RightArrowHeadContext): T

	/**
	 * Visit a parse tree produced by [CypherParser.oC_Dash].
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	public fun visitOC_Dash(ctx: OC_DashContext): T
}
