/*
 * Holds an OR of conjunctions of terms, all tied to one relation. The or and and methods combine
 * two disjunctions: or concatenates the normalized conjunctions, and builds their cross product,
 * and both fall back to resolve when the other side is null. Each conjunction is normalized
 * through the given mode, and in value-propagation mode resolve and and also propagate each
 * conjunction against the relation. filter strips the relation's own comparison terms, and
 * toExpression renders the result as text.
 */
package GalviLin;

import java.util.ArrayList;

class Disjunction extends ArrayList<Conjunction>
{
	public Relation relation;

	/**
	 * Starts with no conjunctions; only resolve and and use it, and they add a conjunction only
	 * when a non-empty one survives.
	 */
	private Disjunction( Relation relation)
	{
		this.relation = relation;
	}
	
	public Disjunction(Relation relation, Conjunction conjunction)
	{
		this.relation = relation;
		this.add( conjunction);
	}

	public Relation getRelation() { return this.relation; }
	
	/**
	 * A term matches when it has this relation and one of the five equality or ordering
	 * comparators; a term with any other comparator stays in filter's output.
	 */
	private boolean matchesRelation( Term term)
	{
		if( !relation.equals( term.getRelation()))
			return false;
		switch( term.getComparator())
		{
		case EQUAL:
		case BIGGER_EQUAL:
		case BIGGER:
		case SMALLER_EQUAL:
		case SMALLER:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Any conjunction that fails to normalize makes the whole result null. A conjunction dropped
	 * by propagation is skipped, and an empty one is not added, so the result can be an empty,
	 * non-null disjunction.
	 */
	private Disjunction resolve( Mode mode, PropagationContext context)
	throws Exception
	{
		Disjunction disjunction = null;
		
		for( Conjunction net : this)
		{
			Conjunction conj = net.normalize( mode);
			
			if( conj == null)
				return null;
			
			if( conj != null)
			{
				if( mode == Mode.ValuePropagation)
					conj = conj.propagate( getRelation(), context);
			
				if( conj != null)
				{
					if( disjunction == null)
						disjunction = new Disjunction( getRelation());
					if( conj.size() > 0)
						disjunction.add( conj);
				}
			}
			
			if( conj == null && disjunction != null && disjunction.size() == 0)
				disjunction = null;
		}
		return disjunction;
	}
	
	/**
	 * Unlike and, a conjunction on either side that fails to normalize aborts with null, and
	 * nothing is propagated here. The result keeps this side's relation.
	 */
	public Disjunction or( Disjunction dis, Mode mode, PropagationContext context)
	throws Exception
	{
		Conjunction conj1, conj2;
		Disjunction disjunction = null;
		
		if( dis == null)
			return resolve( mode, context);
		
		// normalize the nets and append them to the disjunction
		for( Conjunction net : this)
		{
			conj1 = net.normalize( mode);
			if( conj1 == null)
				return null;
			if( disjunction == null)
				disjunction = new Disjunction( getRelation(), conj1);
			else
				disjunction.add( conj1);
		}
		
		// continue appending to the disjunction
		for( Conjunction net : dis)
		{
			conj2 = net.normalize( mode);
			if( conj2 == null)
				return null;
			if( disjunction == null)
				disjunction = new Disjunction( getRelation(), conj2);
			else
				disjunction.add( conj2);
			
		}
		
		Assert.isTrue( disjunction != null, "wrong disjunction"); //$NON-NLS-1$
		
		return disjunction;
	}
	
	public Disjunction and( Disjunction dis, Mode mode, PropagationContext context)
	throws Exception
	{
		Conjunction conj1, conj2;
		Disjunction disjunction = null;
		
		if( dis == null)
			return resolve( mode, context);
		// make a cross between every pair of nets and combine them together
		for( Conjunction n1 : this)
		{
			for( Conjunction n2 : dis)
			{
				conj1 = n1.normalize( mode);
				conj2 = n2.normalize( mode);
				
				Conjunction conj;
				if( conj1 == null)
				{
					conj = conj2;
				}
				else
				{
					conj = conj1;
					if( conj2 != null)
					{
						for( Term term : conj2)
						{
							conj.add( term);
						}
					}
				}

				if( conj != null)
				{
					if( mode == Mode.ValuePropagation)
						conj = conj.propagate( getRelation(), context);
					if( conj != null)
					{
						if( disjunction == null)
							disjunction = new Disjunction( getRelation());
						if( conj.size() > 0)
							disjunction.add( conj);
					}
				}
				
				if( conj == null && disjunction != null && disjunction.size() == 0)
					disjunction = null;
			}
		}
		return disjunction;
	}
	
	public boolean sameRelation( Disjunction d2)
	{
		Relation r1 = this.relation;
		Relation r2 = d2.relation;
		return r1.compareTo( r2) == 0;
	}
	
	// removes the comparison terms of the current relation from every conjunction
	// returns null if a conjunction keeps no term or cannot be normalized
	public Disjunction filter(Mode mode)
	{
		Disjunction result = null;

		Conjunction nconj;
		for( Conjunction conj : this)
		{
			nconj = null;
			for( Term term : conj)
			{
				if( matchesRelation( term))
					continue;
				if( nconj == null)
					nconj = new Conjunction();
				nconj.add( term);
			}

			if( nconj == null)
				// cant filter anything, entire disjunction is removed
				return null;
			Conjunction c = nconj.normalize( mode);
			if( c == null)
			{
				return null;
			}
			else
			{
				if( result == null)
					result = new Disjunction( getRelation(), c);
				else
					result.add( c);
			}
		}
		return result;
	}
	
	public String toExpression()
		throws Exception
	{
		Expression first = null;
		
		for( Conjunction c : this)
		{
			Expression scond = null;
			for( Term t : c)
			{
				Type value = t.getValue();
				// A single term without a value makes the whole expression null.
				if( value == null)
					return null;
				
				// Terms in one conjunction are chained with And, conjunctions with Or from the
				// left: [[a=1,b=2],[c=3]] gives ((a=1 And b=2) Or c=3).
				Expression cond = new Comparison( t.getRelation().getColumn(), t.getComparator(), value);
				
				if( scond == null)
					scond = cond;
				else
				{
					scond = new BinaryExpression( scond, Operator.And, cond);
				}
			}
			
			if( scond == null)
			{
				// an empty conjunction repeats the expression built so far
				scond = first;
				if( scond == null)
					return null;
			}
			
			if( first == null)
				first = scond;
			else
			{
				scond = new BinaryExpression( first, Operator.Or, scond);
				first = scond;
			}
		}
		if( first == null)
			return null;
		
		return ExpressionWriter.getInstance().write( first);
	}

	/**
	 * Also true for a disjunction that holds no conjunctions.
	 */
	public boolean hasNoTerms()
	{
		for( Conjunction conj : this)
		{
			if( conj.size() > 0)
				return false;
		}
		return true;
	}
}
