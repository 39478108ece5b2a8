/*
 * Pairs an author with a story count; toString adds the count only when positive, e.g. "Ann: 3
 * stories".
 */
package com.apps.webreader.datastructs;

public class AuthorSearchResults{
    public Author author = new Author();
    public int storyCount = 0;

    public String toString(){
        if(storyCount > 0) {
            return author.name + ": " + storyCount + " stories";
        }else{
            return author.name;
        }
    }
}
