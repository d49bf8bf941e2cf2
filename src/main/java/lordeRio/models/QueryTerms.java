package lordeRio.models;

import java.io.Serializable;

/**
 * Query terms of an advert, held by Advert.
 */
public class QueryTerms implements Serializable
{
}
