/*
 * Parses a filter string into a QueryNode tree and folds constant sub-expressions. reset loads the
 * shared Tokenizer, which QueryParser turns into nodes, and seeds the operator stack; parse then
 * builds the tree with an operator-precedence loop and simplifies it. Both stacks are reused
 * between filters, so reset must run before each parse. Leftover stack entries or an uneven count
 * of type 18 and 19 nodes raise IllegalArgumentException.
 */
package com.pridevia.jcredo.query;

import com.pridevia.util.Equals;
import com.pridevia.util.Stack;

/** Parses a query filter string with an operator/operand stack parser and returns a tree structure
 ** representing the filter, simplifying constant boolean expressions.
 */
public class FilterParser {

	/** Turns the tokens of the tokenizer into query nodes. */
	final QueryParser lexer;
	final Tokenizer tokenizer = new Tokenizer();
	
	final Stack operators;
	final Stack operands;

	public FilterParser(QueryImpl query) {
		lexer = new QueryParser(this.tokenizer, query);
		operators = new Stack(16);
		operands = new Stack(16);
	}
	
	public final void reset(String string) {
		tokenizer.setSource(string);
		lexer.reset();
		operands.clear();
		operators.clear();
		// buildTree peeks this bottom node before reading any token and pops it after the loop, so
		// every parse needs it in place.
		operators.push(new QueryNode());
	}

	public final QueryNode parse() {
		QueryNode tree = buildTree();
		simplify(tree);
		return tree;
	}

	private final void simplifyBoolean(QueryNode node) {
		// For type 4 the XOR inverts the equality result: children TRUE and FALSE give not=true,
		// equals=false, so the folded value is TRUE.
		boolean not = node.type == 4;
		if (node.left.type == 22 && node.right.type == 22) {
			node.type = 22;
			node.value = Boolean.valueOf(not ^ Equals.equals(node.left.value, node.right.value));
			node.right = node.left = null;
		} else if (node.left.type == 22 || node.right.type == 22) {
			// With one constant child, type 3 with left TRUE and right x gives false^true, so the
			// node becomes type 49 with left x and no right child.
			if (not ^ (Boolean.TRUE.equals(node.left.value) || Boolean.TRUE.equals(node.right.value))) {
				node.type = 49;
				if (node.left.value instanceof Boolean) {
					node.left = node.right;
				}
				node.right = null;
			} else {
				node.type = 30;
				if (node.left.value instanceof Boolean) {
					node.left = node.right;
				}
				node.right = null;
			}
		}
	}

	private final void simplify(QueryNode node) {
		if (node == null) {
			return;
		}
		// Type 21 subtrees go to negateSubtree and are not passed through the recursion below.
		if (node.type == 21) {
			negateSubtree(node);
		} else {
			if (node.type == 3 || node.type == 4) {
				simplifyBoolean(node);
			}
			simplify(node.left);
			simplify(node.right);
		}
	}
	
	/**
	 * The root's type is negated only while clearNegation runs and is then restored, so the root
	 * keeps its type on return; the original type is returned.
	 */
	private final int negateSubtree(QueryNode node) {
		QueryNode parent = node.getRoot();
		int f = parent.type;
		parent.type = -parent.type;
		clearNegation(node);
		parent.type = f;
		return f;
	}
	
	private final void clearNegation(QueryNode node) {
		if (node == null) {
			return;
		}
		// Types 20, 39 and 40 become 1; recursion continues only through type 21 nodes, so any
		// other node ends that branch.
		switch (node.type) {
			case 20:
			case 39:
			case 40:
				node.type = 1;
				break;
			case 21:
				clearNegation(node.left);
				clearNegation(node.right);
				break;
			default:
				break;
		}
	}
	
	
	// Operator-precedence parser: operators are shifted onto one stack, operands onto the other, and reduced by precedence.
	private final QueryNode buildTree() {
		QueryNode node;

		lexer.reset();
		
		QueryNode lookahead;
		QueryNode peek = (QueryNode)operators.peek();
		QueryNode placeholder = lexer.nextNode();
		
		// An empty filter pushes a constant operand so the final operands.pop still has a result.
		if (placeholder.type == 0) {	// empty filter
			operands.push(QueryNode.createTrueNode());
		}

		int brackets = 0;
		
		while (placeholder.type != 0 || peek.type != 0) {
			lookahead = peek;
			// Shift while the stack top does not bind more strongly than the incoming node;
			// otherwise reduce.
			if ((lookahead.bindingDifference(placeholder) <= 0)) {
				operators.push(placeholder);
				peek = placeholder;
				placeholder = lexer.nextNode();
				continue;
			}

			// Now reduce till the operator at the top of the stack binds weaker than the one just reduced.
			lookahead = (QueryNode)operators.pop();
			
			do {
				switch (lookahead.type) {
					case  1:
					case  2:
					case  20:
					case  22:
					case  24:
					case  25:
					case  31:
					case  39:
					case  40:
						operands.push(lookahead);
						break;
					
					case  18:
						brackets++;
						break;
					case  19:
						brackets--;
						break;
						
					case  3:
					case  4:
					case  5:
					case  6:
					case  7:
					case  8:
					case  9:
					case  10:
					case  12:
					case  13:
					case  14:
					case  15:
					case  16:
					case  17:
					case  27:
					case  28:
					case  29:
						applyBinary(lookahead);
						break;
					case  21:
						// If the operand beneath the top is type 24, it is dropped and the top is
						// retyped 20; otherwise type 21 combines two operands like a binary
						// operator.
						QueryNode negation = (QueryNode)operands.pop();
						if (((QueryNode)operands.peek()).type == 24) {
							operands.pop();
							operands.push(negation);
							negation.type = 20;
						} else {
							operands.push(negation);
							applyBinary(lookahead);
						}
						break;

					case  26:
					case  42:
					case  43:
					case  30:
					case  41:
						applyOperator(lookahead, false);
						break;

					case  32:
					case  33:
					case  34:
					case  35:
					case  36:
					case  37:
					case  38:
					case  45:
					case  46:
					case  47:
					case  48:
						boolean binary = true;
						switch (lookahead.type) {
							case 37:
							case 46:
							case 47:
                                binary = false;
								break;
						}
						// These types discard one more operator from the stack before applying;
						// 37, 46 and 47 take one operand, the rest two.
						operators.pop();
						applyOperator(lookahead, binary);
						break;

					case  44:
						applyOperator(lookahead, false);
						break;
						
					default:
						break;
				}
				peek = (QueryNode)operators.peek();
				
				node = lookahead;
				
				lookahead = peek;
				// Reduction continues while the next operator binds at least as strongly as the
				// one just reduced.
				if (lookahead.bindingDifference(node) < 0) { break; }
				
				lookahead = (QueryNode)operators.pop();
			} while (true);
		}

		QueryNode result = (QueryNode)operands.pop();
		operators.pop();
		
		if (!operands.isEmpty() || !operators.isEmpty() || brackets!=0) {
			throwInvalid();
		}
		return result;
	}

    /** Applies the specified operator to one or two values on the operands stack. */
	private final void applyOperator(QueryNode operator, boolean binary) {
		// Right is popped first because it was pushed last: for "a op b", b is on top.
		if (binary)
			operator.right = (QueryNode)operands.pop();
		operator.left = (QueryNode)operands.pop();
		operands.push(operator);
	}

    /** Applies the specified binary operator to two values on the operands stack. */
	private final void applyBinary(QueryNode operator) {
		applyOperator(operator, true);
	}
	
	private final void throwInvalid() {
		throw new IllegalArgumentException("query filter is invalid");
	}
	
	
}
