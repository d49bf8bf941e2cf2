package lordeRio.models;

/**
 * Public profile of a user, as IRetrofitUsers.loadPublicUser returns it.
 */
public class PublicUser
{
}
