/*
 * Gives every rule of the Cypher parse tree a default that does nothing of its own, so a visitor
 * only has to override the rules it cares about. Each method passes its context to visitChildren
 * from the ANTLR runtime's AbstractParseTreeVisitor. That call visits the node's children in order
 * and folds their results with aggregateResult, starting from defaultResult. Control walks down
 * the tree until it reaches an overridden method or a terminal node, and the value that comes back
 * up is whatever that folding produces. The class keeps no state of its own, so any state a walk
 * needs lives in the subclass.
 */
package org.quarevio.cypher.grammar

import org.antlr.v4.kotlinruntime.tree.AbstractParseTreeVisitor

/**
 * Declared abstract, so only a subclass can be created. T is the one result type returned by every
 * visit method, whether the subclass overrides it or not.
 */
public abstract class CypherBaseVisitor<T>() : AbstractParseTreeVisitor<T>(), CypherVisitor<T> {
	/**
	 * Root of a walk. Under the runtime's default folding each child's result replaces the one
	 * before it. A node whose three children return a, b and c therefore yields c, and the earlier
	 * results are lost unless a subclass overrides aggregateResult or this method.
	 */
	override fun visitOC_Cypher(ctx: CypherParser.OC_CypherContext): T = visitChildren(ctx)

	/**
	 * Since these defaults only recurse, overriding a parent rule such as this one without calling
	 * visitChildren ends the walk there, and none of the methods for its descendants run.
	 */
	override fun visitOC_Statement(ctx: CypherParser.OC_StatementContext): T = visitChildren(ctx)

	override fun visitOC_Query(ctx: CypherParser.OC_QueryContext): T = visitChildren(ctx)

	override fun visitOC_RegularQuery(ctx: CypherParser.OC_RegularQueryContext): T = visitChildren(ctx)

	/**
	 * Visits children left to right like every default here. A subclass that needs a result from
	 * each side of a union must gather them itself rather than rely on the single value returned.
	 */
	override fun visitOC_Union(ctx: CypherParser.OC_UnionContext): T = visitChildren(ctx)

	override fun visitOC_SingleQuery(ctx: CypherParser.OC_SingleQueryContext): T = visitChildren(ctx)

	override fun visitOC_SinglePartQuery(ctx: CypherParser.OC_SinglePartQueryContext): T = visitChildren(ctx)

	override fun visitOC_MultiPartQuery(ctx: CypherParser.OC_MultiPartQueryContext): T = visitChildren(ctx)

	/**
	 * The updating-clause defaults that follow still descend into every subtree below them. A
	 * subclass that overrides only lower rules is therefore still reached from inside these
	 * clauses.
	 */
	override fun visitOC_UpdatingClause(ctx: CypherParser.OC_UpdatingClauseContext): T = visitChildren(ctx)

	override fun visitOC_Foreach(ctx: CypherParser.OC_ForeachContext): T = visitChildren(ctx)

	override fun visitOC_ReadingClause(ctx: CypherParser.OC_ReadingClauseContext): T = visitChildren(ctx)

	override fun visitOC_SubqueryCall(ctx: CypherParser.OC_SubqueryCallContext): T = visitChildren(ctx)

	override fun visitOC_Match(ctx: CypherParser.OC_MatchContext): T = visitChildren(ctx)

	override fun visitOC_Unwind(ctx: CypherParser.OC_UnwindContext): T = visitChildren(ctx)

	/**
	 * With no override, any actions attached to this node are visited after its earlier children,
	 * in source order, because visitChildren keeps child order.
	 */
	override fun visitOC_Merge(ctx: CypherParser.OC_MergeContext): T = visitChildren(ctx)

	override fun visitOC_MergeAction(ctx: CypherParser.OC_MergeActionContext): T = visitChildren(ctx)

	override fun visitOC_Create(ctx: CypherParser.OC_CreateContext): T = visitChildren(ctx)

	override fun visitOC_Set(ctx: CypherParser.OC_SetContext): T = visitChildren(ctx)

	override fun visitOC_SetItem(ctx: CypherParser.OC_SetItemContext): T = visitChildren(ctx)

	override fun visitOC_Delete(ctx: CypherParser.OC_DeleteContext): T = visitChildren(ctx)

	override fun visitOC_Remove(ctx: CypherParser.OC_RemoveContext): T = visitChildren(ctx)

	override fun visitOC_RemoveItem(ctx: CypherParser.OC_RemoveItemContext): T = visitChildren(ctx)

	/**
	 * The procedure-call defaults, for both the in-query and the standalone forms, recurse like
	 * the rest. Names, arguments and yielded items reach the subclass only through the rules for
	 * those parts.
	 */
	override fun visitOC_InQueryCall(ctx: CypherParser.OC_InQueryCallContext): T = visitChildren(ctx)

	override fun visitOC_StandaloneCall(ctx: CypherParser.OC_StandaloneCallContext): T = visitChildren(ctx)

	override fun visitOC_YieldItems(ctx: CypherParser.OC_YieldItemsContext): T = visitChildren(ctx)

	override fun visitOC_YieldItem(ctx: CypherParser.OC_YieldItemContext): T = visitChildren(ctx)

	/**
	 * The projection defaults run from here through the sort items. Leaving one at its default is
	 * safe when only its descendants matter, since the walk passes straight through it.
	 */
	override fun visitOC_With(ctx: CypherParser.OC_WithContext): T = visitChildren(ctx)

	override fun visitOC_Return(ctx: CypherParser.OC_ReturnContext): T = visitChildren(ctx)

	override fun visitOC_ProjectionBody(ctx: CypherParser.OC_ProjectionBodyContext): T = visitChildren(ctx)

	override fun visitOC_ProjectionItems(ctx: CypherParser.OC_ProjectionItemsContext): T = visitChildren(ctx)

	override fun visitOC_ProjectionItem(ctx: CypherParser.OC_ProjectionItemContext): T = visitChildren(ctx)

	/**
	 * Ordering, skip and limit nodes contribute only what their children return. For example, a
	 * lone child expression returning 10 makes the node return 10 as well.
	 */
	override fun visitOC_Order(ctx: CypherParser.OC_OrderContext): T = visitChildren(ctx)

	override fun visitOC_Skip(ctx: CypherParser.OC_SkipContext): T = visitChildren(ctx)

	override fun visitOC_Limit(ctx: CypherParser.OC_LimitContext): T = visitChildren(ctx)

	override fun visitOC_SortItem(ctx: CypherParser.OC_SortItemContext): T = visitChildren(ctx)

	override fun visitOC_Where(ctx: CypherParser.OC_WhereContext): T = visitChildren(ctx)

	/**
	 * The pattern defaults run from here down to the relationship type names. A subclass that
	 * collects node or relationship details can override just the leaf rules and let these
	 * defaults carry the walk to them.
	 */
	override fun visitOC_Pattern(ctx: CypherParser.OC_PatternContext): T = visitChildren(ctx)

	override fun visitOC_PatternPart(ctx: CypherParser.OC_PatternPartContext): T = visitChildren(ctx)

	override fun visitOC_AnonymousPatternPart(ctx: CypherParser.OC_AnonymousPatternPartContext): T =
			visitChildren(ctx)

	override fun visitOC_ShortestPathPattern(ctx: CypherParser.OC_ShortestPathPatternContext): T =
			visitChildren(ctx)

	override fun visitOC_PatternElement(ctx: CypherParser.OC_PatternElementContext): T = visitChildren(ctx)

	override fun visitOC_QuantifiedPathPattern(ctx: CypherParser.OC_QuantifiedPathPatternContext): T =
			visitChildren(ctx)

	override fun visitOC_RelationshipsPattern(ctx: CypherParser.OC_RelationshipsPatternContext): T =
			visitChildren(ctx)

	override fun visitOC_NodePattern(ctx: CypherParser.OC_NodePatternContext): T = visitChildren(ctx)

	override fun visitOC_PatternElementChain(ctx: CypherParser.OC_PatternElementChainContext): T =
			visitChildren(ctx)

	override fun visitOC_PathQuantifier(ctx: CypherParser.OC_PathQuantifierContext): T = visitChildren(ctx)

	override fun visitOC_RelationshipPattern(ctx: CypherParser.OC_RelationshipPatternContext): T =
			visitChildren(ctx)

	override fun visitOC_RelationshipDetail(ctx: CypherParser.OC_RelationshipDetailContext): T =
			visitChildren(ctx)

	override fun visitOC_Properties(ctx: CypherParser.OC_PropertiesContext): T = visitChildren(ctx)

	override fun visitOC_RelationshipTypes(ctx: CypherParser.OC_RelationshipTypesContext): T =
			visitChildren(ctx)

	override fun visitOC_NodeLabels(ctx: CypherParser.OC_NodeLabelsContext): T = visitChildren(ctx)

	override fun visitOC_NodeLabel(ctx: CypherParser.OC_NodeLabelContext): T = visitChildren(ctx)

	/**
	 * With no override, a range contributes only the last result produced among its children.
	 */
	override fun visitOC_RangeLiteral(ctx: CypherParser.OC_RangeLiteralContext): T = visitChildren(ctx)

	override fun visitOC_LabelName(ctx: CypherParser.OC_LabelNameContext): T = visitChildren(ctx)

	override fun visitOC_RelTypeName(ctx: CypherParser.OC_RelTypeNameContext): T = visitChildren(ctx)

	override fun visitOC_PropertyExpression(ctx: CypherParser.OC_PropertyExpressionContext): T =
			visitChildren(ctx)

	/**
	 * Expression rules are visited here from the top down. If a level has exactly one child,
	 * folding that child's result into defaultResult hands it back unchanged. A value produced
	 * deep inside therefore climbs unchanged through every level above it that has a single child.
	 */
	override fun visitOC_Expression(ctx: CypherParser.OC_ExpressionContext): T = visitChildren(ctx)

	override fun visitOC_OrExpression(ctx: CypherParser.OC_OrExpressionContext): T = visitChildren(ctx)

	override fun visitOC_XorExpression(ctx: CypherParser.OC_XorExpressionContext): T = visitChildren(ctx)

	override fun visitOC_AndExpression(ctx: CypherParser.OC_AndExpressionContext): T = visitChildren(ctx)

	override fun visitOC_NotExpression(ctx: CypherParser.OC_NotExpressionContext): T = visitChildren(ctx)

	/**
	 * When a node has several children, as a comparison with operands on both sides can, the
	 * default keeps only the last child's result. An evaluator has to override such rules rather
	 * than read the returned value.
	 */
	override fun visitOC_ComparisonExpression(ctx: CypherParser.OC_ComparisonExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_PartialComparisonExpression(ctx: CypherParser.OC_PartialComparisonExpressionContext):
			T = visitChildren(ctx)

	override fun visitOC_StringListNullPredicateExpression(ctx:
			CypherParser.OC_StringListNullPredicateExpressionContext): T = visitChildren(ctx)

	override fun visitOC_StringPredicateExpression(ctx: CypherParser.OC_StringPredicateExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_ListPredicateExpression(ctx: CypherParser.OC_ListPredicateExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_NullPredicateExpression(ctx: CypherParser.OC_NullPredicateExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_AddOrSubtractExpression(ctx: CypherParser.OC_AddOrSubtractExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_MultiplyDivideModuloExpression(ctx: CypherParser.OC_MultiplyDivideModuloExpressionContext):
			T = visitChildren(ctx)

	override fun visitOC_PowerOfExpression(ctx: CypherParser.OC_PowerOfExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_UnaryAddOrSubtractExpression(ctx: CypherParser.OC_UnaryAddOrSubtractExpressionContext):
			T = visitChildren(ctx)

	override fun visitOC_NonArithmeticOperatorExpression(ctx: CypherParser.OC_NonArithmeticOperatorExpressionContext):
			T = visitChildren(ctx)

	override fun visitOC_ListOperatorExpression(ctx: CypherParser.OC_ListOperatorExpressionContext): T =
			visitChildren(ctx)

	/**
	 * Property lookups and atoms pass straight through. Overriding the atom rule intercepts every
	 * primary value before any enclosing operator rule sees it.
	 */
	override fun visitOC_PropertyLookup(ctx: CypherParser.OC_PropertyLookupContext): T = visitChildren(ctx)

	override fun visitOC_Atom(ctx: CypherParser.OC_AtomContext): T = visitChildren(ctx)

	override fun visitOC_Reduce(ctx: CypherParser.OC_ReduceContext): T = visitChildren(ctx)

	override fun visitOC_MapProjection(ctx: CypherParser.OC_MapProjectionContext): T = visitChildren(ctx)

	override fun visitOC_MapProjectionElement(ctx: CypherParser.OC_MapProjectionElementContext): T =
			visitChildren(ctx)

	/**
	 * Case expressions and their alternatives are visited in written order. Nothing in the default
	 * evaluates or skips a branch, so every alternative's subtree is visited.
	 */
	override fun visitOC_CaseExpression(ctx: CypherParser.OC_CaseExpressionContext): T = visitChildren(ctx)

	override fun visitOC_CaseAlternative(ctx: CypherParser.OC_CaseAlternativeContext): T = visitChildren(ctx)

	override fun visitOC_ListComprehension(ctx: CypherParser.OC_ListComprehensionContext): T =
			visitChildren(ctx)

	override fun visitOC_PatternComprehension(ctx: CypherParser.OC_PatternComprehensionContext): T =
			visitChildren(ctx)

	override fun visitOC_Quantifier(ctx: CypherParser.OC_QuantifierContext): T = visitChildren(ctx)

	override fun visitOC_FilterExpression(ctx: CypherParser.OC_FilterExpressionContext): T =
			visitChildren(ctx)

	override fun visitOC_PatternPredicate(ctx: CypherParser.OC_PatternPredicateContext): T =
			visitChildren(ctx)

	override fun visitOC_ParenthesizedExpression(ctx: CypherParser.OC_ParenthesizedExpressionContext): T =
			visitChildren(ctx)

	/**
	 * Used by list and pattern constructs that bind a variable over a collection. The default only
	 * walks into the variable and the expression beneath it.
	 */
	override fun visitOC_IdInColl(ctx: CypherParser.OC_IdInCollContext): T = visitChildren(ctx)

	override fun visitOC_FunctionInvocation(ctx: CypherParser.OC_FunctionInvocationContext): T =
			visitChildren(ctx)

	override fun visitOC_FunctionName(ctx: CypherParser.OC_FunctionNameContext): T = visitChildren(ctx)

	/**
	 * The subquery defaults recurse into the inner query like any other subtree. Any separate
	 * scope for the inner query is left for a subclass to model.
	 */
	override fun visitOC_ExistentialSubquery(ctx: CypherParser.OC_ExistentialSubqueryContext): T =
			visitChildren(ctx)

	override fun visitOC_CountSubquery(ctx: CypherParser.OC_CountSubqueryContext): T = visitChildren(ctx)

	override fun visitOC_SubqueryReadings(ctx: CypherParser.OC_SubqueryReadingsContext): T =
			visitChildren(ctx)

	override fun visitOC_ExplicitProcedureInvocation(ctx: CypherParser.OC_ExplicitProcedureInvocationContext):
			T = visitChildren(ctx)

	override fun visitOC_ImplicitProcedureInvocation(ctx: CypherParser.OC_ImplicitProcedureInvocationContext):
			T = visitChildren(ctx)

	override fun visitOC_ProcedureResultField(ctx: CypherParser.OC_ProcedureResultFieldContext): T =
			visitChildren(ctx)

	override fun visitOC_ProcedureName(ctx: CypherParser.OC_ProcedureNameContext): T = visitChildren(ctx)

	override fun visitOC_Namespace(ctx: CypherParser.OC_NamespaceContext): T = visitChildren(ctx)

	/**
	 * Name rules such as this one bottom out in terminal nodes. The runtime's visitTerminal
	 * returns defaultResult, so without an override the text of a name never reaches the caller.
	 */
	override fun visitOC_Variable(ctx: CypherParser.OC_VariableContext): T = visitChildren(ctx)

	override fun visitOC_KeywordVariable(ctx: CypherParser.OC_KeywordVariableContext): T = visitChildren(ctx)

	/**
	 * The literal defaults also end at terminals, so numbers, booleans, lists and maps produce no
	 * values until a subclass overrides these rules.
	 */
	override fun visitOC_Literal(ctx: CypherParser.OC_LiteralContext): T = visitChildren(ctx)

	override fun visitOC_BooleanLiteral(ctx: CypherParser.OC_BooleanLiteralContext): T = visitChildren(ctx)

	override fun visitOC_NumberLiteral(ctx: CypherParser.OC_NumberLiteralContext): T = visitChildren(ctx)

	override fun visitOC_IntegerLiteral(ctx: CypherParser.OC_IntegerLiteralContext): T = visitChildren(ctx)

	override fun visitOC_DoubleLiteral(ctx: CypherParser.OC_DoubleLiteralContext): T = visitChildren(ctx)

	override fun visitOC_ListLiteral(ctx: CypherParser.OC_ListLiteralContext): T = visitChildren(ctx)

	override fun visitOC_MapLiteral(ctx: CypherParser.OC_MapLiteralContext): T = visitChildren(ctx)

	override fun visitOC_PropertyKeyName(ctx: CypherParser.OC_PropertyKeyNameContext): T = visitChildren(ctx)

	/**
	 * A parameter reference is only walked, never resolved, by the default, and any lookup of
	 * supplied values has to happen in an override.
	 */
	override fun visitOC_Parameter(ctx: CypherParser.OC_ParameterContext): T = visitChildren(ctx)

	override fun visitOC_SchemaName(ctx: CypherParser.OC_SchemaNameContext): T = visitChildren(ctx)

	/**
	 * The reserved-word and symbolic-name rules hold keyword or identifier tokens, and left at
	 * their defaults they return only what visitTerminal gives.
	 */
	override fun visitOC_ReservedWord(ctx: CypherParser.OC_ReservedWordContext): T = visitChildren(ctx)

	override fun visitOC_SymbolicName(ctx: CypherParser.OC_SymbolicNameContext): T = visitChildren(ctx)

	/**
	 * Arrowheads and dashes are bare punctuation inside relationship patterns. Without overrides
	 * they add nothing but terminal results, so a subclass has to override them to learn a
	 * relationship's direction.
	 */
	override fun visitOC_LeftArrowHead(ctx: CypherParser.OC_LeftArrowHeadContext): T = visitChildren(ctx)

	override fun visitOC_RightArrowHead(ctx: CypherParser.OC_RightArrowHeadContext): T = visitChildren(ctx)

	override fun visitOC_Dash(ctx: CypherParser.OC_DashContext): T = visitChildren(ctx)
}
