/*
 * A story's metadata, kept as display strings, with its Author. Two renderers build text from the
 * non-empty fields in a fixed order: type, category, rating, language, classification, chapters,
 * wordCount, updatedDate. toString gives a plain two-line form and toDescString an HTML-style form
 * split by <br/>. copy merges a source into this object by overwriting only with non-empty values,
 * equals compares the content fields, and has runs a case-insensitive search across them.
 */
package com.apps.webreader.datastructs;

public class StorySummary extends DBObject {
    public long id = 0;
	/**
	 * Every String field starts as "", so the length checks below never meet null unless a caller
	 * assigns it; only type is null-checked in the renderers.
	 */
	public String tag = "";
    public String page_id = "";
	public String type = "";
	public String title = "";
	public String wordCount = "";
	public String chapters = "";
	public String language = "";
	public String updatedDate = "";
	public String rating = "";
	public String category = "";
	public String classification = "";
	public String description = "";
	public String misc = "";
    public long ispreview = 0;
    public long isread = 0;
	public Author author = new Author();


    public StorySummary(){
    }
    /**
     * Since every field here starts empty, the merge in copy fills in each non-empty source field,
     * but id, tag, page_id, ispreview and isread stay at their defaults.
     */
    public StorySummary(StorySummary summary){
        copy(summary);
    }

	/**
	 * Gives the title, then "-author" if the author has a name, then a newline and a comma-joined
	 * list of the non-empty fields. For example, title "T", no author, category "C" and rating "K"
	 * give "T\nC, K".
	 */
	public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        if(author.name.length() > 0) {
            sb.append("-");
            sb.append(author.name);
        }
        sb.append("\n");
        // Set once the first field is written, so a ", " goes only between fields and never before
        // the first one.
        boolean isnotfirst = false;

		if(type != null && type.length() > 0){
            sb.append(type);
            isnotfirst = true;
		}
		
		if(category.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(category);
			isnotfirst = true;
		}
		if(rating.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(rating);
			isnotfirst = true;
		}
		if(language.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(language);
			isnotfirst = true;
		}
		if(classification.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(classification);
			isnotfirst = true;
		}
		if(chapters.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(chapters);
			isnotfirst = true;
		}
		if(wordCount.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(wordCount);
			isnotfirst = true;
		}
		// As the last field, nothing follows it, so isnotfirst needs no update.
		if(updatedDate.length() > 0){
			if(isnotfirst){
                sb.append(", ");
			}
            sb.append(updatedDate);
		}

		return sb.toString();
	}

    /**
     * Writes the author name (even when empty), then <br/>, then the comma-joined fields, and puts
     * the date on its own line after wordCount.
     */
    public String toDescString(){
        StringBuilder sb = new StringBuilder();

        sb.append(author.name);

        sb.append("<br/>");

        boolean isnotfirst = false;

        if(type != null && type.length() > 0){
            sb.append(type);
            isnotfirst = true;
        }

        if(category.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(category);
            isnotfirst = true;
        }
        if(rating.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(rating);
            isnotfirst = true;
        }
        if(language.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(language);
            isnotfirst = true;
        }
        if(classification.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(classification);
            isnotfirst = true;
        }
        if(chapters.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(chapters);
            isnotfirst = true;
        }
        if(wordCount.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(wordCount);

            // the date starts a new line
            sb.append("<br/>");
            // Cleared so the date after the <br/> has no leading comma. When wordCount is empty,
            // this branch is skipped, and the date follows the previous field on the same line:
            // rating "K" and date "D" give "K, D".
            isnotfirst = false;
        }
        if(updatedDate.length() > 0){
            if(isnotfirst){
                sb.append(", ");
            }
            sb.append(updatedDate);
        }

        return sb.toString();
    }

    /**
     * Merges instead of replacing. Each field is taken only when the source value is non-empty, so
     * blank fields in src never erase data here. Author values are written into this object's own
     * author, and id, tag, page_id, ispreview and isread are never copied.
     */
    public void copy(StorySummary src){
		if(src.author != null){
			if(src.author.name.length() > 0)
				author.name = src.author.name;
            if(src.author.page_id.length() > 0)
                author.page_id = src.author.page_id;
            if(src.author.story_site.length() > 0)
                author.story_site = src.author.story_site;
        }
		
		if(src.type.length() > 0)
			type = src.type;
		if(src.title.length() > 0)
			title = src.title;
		if(src.wordCount.length() > 0)
			wordCount = src.wordCount;
		if(src.chapters.length() > 0)
			chapters = src.chapters;
		if(src.language.length() > 0)
			language = src.language;
		if(src.updatedDate.length() > 0)
			updatedDate = src.updatedDate;
		if(src.rating.length() > 0)
			rating = src.rating;
		if(src.category.length() > 0)
			category = src.category;
		if(src.classification.length() > 0)
			classification = src.classification;
		if(src.misc.length() > 0)
			misc = src.misc;
        if(src.description.length() > 0)
            description = src.description;

	}

	/**
	 * Compares author and the display and content fields; id, tag, page_id, ispreview and isread
	 * play no part.
	 */
	public boolean equals(Object summary){
		StorySummary ss = (StorySummary)summary;
		
		if(!author.equals(ss.author))
			return false;
		if(!type.equals(ss.type))
			return false;
		if(!title.equals(ss.title))
			return false;
		if(!wordCount.equals(ss.wordCount))
			return false;
		if(!chapters.equals(ss.chapters))
			return false;
		if(!language.equals(ss.language))
			return false;
		if(!updatedDate.equals(ss.updatedDate))
			return false;
		if(!rating.equals(ss.rating))
			return false;
		if(!category.equals(ss.category))
			return false;
		if(!classification.equals(ss.classification))
			return false;
		if(!misc.equals(ss.misc))
			return false;
        if(!description.equals(ss.description))
            return false;
		
		return true;
	}
	
	/**
	 * Case-insensitive substring search over the author and every descriptive field except tag and
	 * page_id; an empty prompt matches any summary.
	 */
	public boolean has(CharSequence s) {
		String prompt = s.toString().toLowerCase();
		
		// prompt is already lowercased, and Author.contains lowercases it again, which has no
		// effect.
		if(author.contains(prompt))
			return true;
		
		if(type.toLowerCase().contains(prompt))
			return true;
		
		if(title.toLowerCase().contains(prompt))
			return true;
		
		if(wordCount.toLowerCase().contains(prompt))
			return true;
		
		if(chapters.toLowerCase().contains(prompt))
			return true;
		
		if(language.toLowerCase().contains(prompt))
			return true;
		
		if(updatedDate.toLowerCase().contains(prompt))
			return true;
		
		if(rating.toLowerCase().contains(prompt))
			return true;
		
		if(category.toLowerCase().contains(prompt))
			return true;
		
		if(classification.toLowerCase().contains(prompt))
			return true;
		
		if(misc.toLowerCase().contains(prompt))
			return true;

        if(description.toLowerCase().contains(prompt))
            return true;
		
		return false;
	}
	

}
